/*
 * Lets the user pick a folder by walking down the tree one screen per level. Each instance lists
 * the entries of its start directory, which comes from the START_DIRECTORY extra or falls back to
 * external storage. Tapping a subdirectory starts a new instance for it, passing the same two
 * flags, and waits for its result. The "choose" view returns this level's path. A path returned by
 * a child is forwarded upward the same way, so every level on the stack finishes with RESULT_OK
 * and the path under CHOOSE_DIRECTORY.
 */
package com.zallalin.activity.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalin.activity.BaseAppCompatActivity;
import com.zallalin.activity.R;
import com.zallalin.activity.adapters.DirectoryPickerListAdapter;
import com.zallalin.activity.logic.DirectoryManager;
import com.zallalin.activity.utils.GlobalConstants;

import java.io.File;
import java.util.ArrayList;

public class DirectoryPickerActivity extends BaseAppCompatActivity {

    private TextView mPathView;
    private ListView mListView;
    private DirectoryPickerListAdapter mListAdapter;
    private TextView mChooseView;

    /**
     * Directory this instance shows; its absolute path is what the choose view returns.
     */
    private File mStartDirectory;
    /**
     * Defaults apply when the intent has no extras or a key is absent.
     */
    private boolean mOnlyDirectory = true;
    private boolean mShowHiddenDirectory = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initExtra must run first because initView and initData both read mStartDirectory.
        initExtra();
        initView();
        initData();
    }

    private void initExtra() {
        // Fallback kept when the extra is missing or does not name an existing directory.
        mStartDirectory = Environment.getExternalStorageDirectory();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mOnlyDirectory = bundle.getBoolean(GlobalConstants.ONLY_DIRECTORY, true);
            mShowHiddenDirectory = bundle.getBoolean(GlobalConstants.SHOW_HIDDEN_DIRECTORY, false);

            String startDirectoryPath = bundle.getString(GlobalConstants.START_DIRECTORY);
            if (startDirectoryPath != null) {
                File startDirectory = new File(startDirectoryPath);
                // isDirectory is false for a path that does not exist, so a bad path quietly falls
                // back rather than failing.
                if (startDirectory.isDirectory()) {
                    mStartDirectory = startDirectory;
                }
            }
        }
    }

    private void initView() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.directory_picker_title);

        setContentView(R.layout.directory_picker);

        mPathView = (TextView) findViewById(R.id.path_view);
        mPathView.setText(GlobalConstants.PATH + mStartDirectory.getAbsolutePath());

        mListAdapter = new DirectoryPickerListAdapter(this);
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mListAdapter.getItem(position);
                // Taps on entries that are not directories do nothing.
                if (file.isDirectory()) {
                    String path = file.getAbsolutePath();
                    Intent intent = new Intent(DirectoryPickerActivity.this, DirectoryPickerActivity.class);
                    intent.putExtra(GlobalConstants.START_DIRECTORY, path);
                    intent.putExtra(GlobalConstants.ONLY_DIRECTORY, mOnlyDirectory);
                    intent.putExtra(GlobalConstants.SHOW_HIDDEN_DIRECTORY, mShowHiddenDirectory);
                    startActivityForResult(intent, GlobalConstants.DIRECTORY_PICK_REQUEST_CODE);
                }
            }
        });

        String directoryName = mStartDirectory.getName();
        // getName is empty for the filesystem root, so the label shows SLASH instead of ''.
        if (TextUtils.isEmpty(directoryName)) {
            directoryName = GlobalConstants.SLASH;
        }

        mChooseView = (TextView) findViewById(R.id.choose_view);
        mChooseView.setText(GlobalConstants.CHOOSE + GlobalConstants.SINGLE_QUOTES + directoryName + GlobalConstants.SINGLE_QUOTES);
        mChooseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnDirectory(mStartDirectory.getAbsolutePath());
            }
        });
    }

    private void initData() {
        // When the directory is unreadable the list stays empty and only a toast is shown.
        if (!mStartDirectory.canRead()) {
            Toast toast = Toast.makeText(this,
                    R.string.directory_picker_could_not_read_folder_content,
                    Toast.LENGTH_LONG);
            toast.show();
        }
        else {
            DirectoryManager directoryManager = new DirectoryManager();
            ArrayList<File> fileList = directoryManager.filterFileAndHiddenFile(mStartDirectory.listFiles(),
                    mOnlyDirectory, mShowHiddenDirectory);
            mListAdapter.setDirectoryList(fileList);
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // A cancelled child, for example after its home button, leaves the user on this level. An
        // OK result is passed straight up, so the whole chain of pickers closes at once.
        if (requestCode == GlobalConstants.DIRECTORY_PICK_REQUEST_CODE && resultCode == RESULT_OK) {
            Bundle bundle = resultIntent.getExtras();
            // returnDirectory always puts CHOOSE_DIRECTORY into the result, so a child's OK result
            // carries it.
            String newDirectoryPath = (String) bundle.get(GlobalConstants.CHOOSE_DIRECTORY);
            returnDirectory(newDirectoryPath);
        }
    }

    private void returnDirectory(String path) {
        Intent intent = new Intent();
        intent.putExtra(GlobalConstants.CHOOSE_DIRECTORY, path);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Finishes only this level without calling setResult, which acts as going up one
                // folder, and the parent receives RESULT_CANCELED.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts without extras, so the defaults apply: external storage root, only-directory true,
     * hidden entries off.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, DirectoryPickerActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

}
