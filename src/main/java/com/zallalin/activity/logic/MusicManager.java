/*
 * Supplies Music items from two sources: a single picked audio Uri, resolved according to its
 * scheme, and a private music directory that is filled from the bundled assets when it is empty.
 * getMusic runs synchronously. getMusicList does its disk work on a new thread and passes the
 * result to a callback on that thread. Names are file names with the last extension removed, and
 * paths are file paths.
 */
package com.zallalin.activity.logic;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;

import com.zallalin.activity.dao.MusicDao;
import com.zallalin.activity.data.Music;
import com.zallalin.activity.utils.GlobalConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MusicManager {

    /**
     * 获取原始audio音乐，有一个名字为name和一个路径path
     * @param context
     * @param uri
     * @return
     */
    public Music getMusic(Context context,Uri uri){
        if (context == null || uri == null){
            return null;
        }

        Music music = null;
        // A content Uri is resolved through MusicDao and a file Uri is read directly from disk,
        // while any other scheme leaves music null. Scheme matching ignores case.
        if (GlobalConstants.EDIT_VIDEO_CONTENT.equalsIgnoreCase(uri.getScheme())){
            MusicDao musicDao = new MusicDao();
            music = musicDao.queryMusic(context,uri);
        } else if (GlobalConstants.EDIT_VIDEO_FILE.equalsIgnoreCase(uri.getScheme())){
            String filePath = uri.getPath();
            if (TextUtils.isEmpty(filePath)){
                return null;
            }

            File file = new File(filePath);
            if (!file.exists()){
                return null;
            }
            String fileName = file.getName();
            // 去掉扩展名（没有扩展名时保留原名）
            int dotIndex = fileName.lastIndexOf(GlobalConstants.DOT);
            // Only the last dot counts, so a.b.mp3 becomes a.b, and a name with no dot is kept
            // whole.
            if (dotIndex >= 0){
                fileName = fileName.substring(0,dotIndex);
            }

            music = new Music();
            music.setName(fileName);
            music.setPath(filePath);
        }
        return music;
    }

    /**
     * 获取音乐素材列表，目录为空时先从assets/music复制
     * @param context
     * @param callback
     */
    public void getMusicList(final Context context,final GetMusicListCallback callback){
        if (context == null || callback == null){
            return;
        }

        new Thread(){
            public void run(){
                // getDir gives a directory in the app's private storage named by MUSIC_DIRECTORY.
                // The same name is also used as the asset folder to copy from.
                File destMusicDirectory = context.getDir(GlobalConstants.MUSIC_DIRECTORY, Context.MODE_PRIVATE);
                if (!destMusicDirectory.exists()){
                    destMusicDirectory.mkdirs();
                }

                String[] fileNameList = destMusicDirectory.list();
                // Copying happens only when the directory is empty, so files already there are not
                // overwritten and files added later are kept.
                if (fileNameList == null || fileNameList.length <= 0){
                    copyAssetMusicToDestDirectory(context,GlobalConstants.MUSIC_DIRECTORY,destMusicDirectory);
                }

                File[] fileList = destMusicDirectory.listFiles();
                // The callback runs on this worker thread, not the main thread, and only when the
                // directory holds at least one file. With no files it is not called.
                if (fileList != null && fileList.length > 0){
                    List<Music> musicList = new ArrayList<Music>();

                    for (File file : fileList){
                        Music music = new Music();
                        String fileName = file.getName();
                        int dotIndex = fileName.lastIndexOf(GlobalConstants.DOT);
                        if (dotIndex >= 0){
                            fileName = fileName.substring(0,dotIndex);
                        }
                        music.setName(fileName);
                        music.setPath(file.getAbsolutePath());
                        musicList.add(music);
                    }

                    callback.onFinish(musicList);
                }
            }
        }.start();
    }

    /*++++++++++++++++++++++++++++++++++辅助方法++++++++++++++++++++++++++++++++++*/
    private boolean copyAssetMusicToDestDirectory(Context context,String assetMusicDirectoryPath,File destMusicDirectory){
        // Returns true when the asset folder lists at least one file and every open succeeds. An
        // exception from listing or opening stops the loop, so later files are not copied, and the
        // method returns false. Errors during the copy itself are handled inside
        // copyAssetMusicFile.
        AssetManager assetManager = context.getAssets();
        try {
            String[] fileNameList = assetManager.list(assetMusicDirectoryPath);
            if (fileNameList != null && fileNameList.length > 0){
                for (String fileName : fileNameList){
                    String filePath = assetMusicDirectoryPath + File.separator + fileName;
                    InputStream is = assetManager.open(filePath);
                    File destFile = new File(destMusicDirectory,fileName);
                    copyAssetMusicFile(is,destFile);
                }
                return true;
            }
        } catch (Exception e){
        }
        return false;
    }

    /**
     * Copies the stream into destFile in 1024-byte chunks and then closes both streams. The input
     * stream passed in is therefore owned and closed here, and errors on close are ignored.
     */
    private static void copyAssetMusicFile(InputStream is, File destFile){
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFile);
            int len = -1;
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, and the loop also stops on a read of 0
            // bytes.
            while ((len = is.read(buffer)) > 0){
                fos.write(buffer,0,len);
            }
        } catch (Exception e){
            destFile.delete(); // a part copy would be listed as music and never copied again
        } finally {
            try {
                if (fos != null){
                    fos.close();
                }
            } catch (IOException e){
            }

            try{
                if (is != null){
                    is.close();
                }
            } catch (IOException e){
            }
        }
    }
    /*++++++++++++++++++++++++++++++++++辅助方法++++++++++++++++++++++++++++++++++*/

    /**
     * 获取音乐素材回调
     */
    public interface GetMusicListCallback {
        /**
         * Receives the list built in getMusicList and is called on that method's worker thread.
         */
        void onFinish(List<Music> musicList);
    }
}
