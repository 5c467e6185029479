package app.audio.convert;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.EditText;

import app.audio.util.Preferences;

import com.lachkar.edit_video.maker.lachkar.R;

/**
 * Settings: the folder the converters save to, kept under "local_save_file" and always ending
 * with "/", because the converters join it directly to the file name.
 */
public class SettingsFragment extends BaseFragment {
    private static final String KEY_SAVE_FOLDER = "local_save_file";

    public static SettingsFragment newInstance() {
        Bundle args = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupToolbar() {
        getToolbar().setTitle(R.string.home_item_setting);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getParentFragmentManager().popBackStack());
    }

    @Override
    public void initViews() {
        String defaultFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoEditor/";
        EditText folderText = findView(R.id.edt_save_folder);
        folderText.setText(Preferences.getInstance().get(KEY_SAVE_FOLDER, String.class, defaultFolder));
        findView(R.id.btn_save).setOnClickListener(view -> {
            String folder = folderText.getText().toString().trim();
            // An empty folder is not saved: the converters would then write to the root.
            if (TextUtils.isEmpty(folder)) {
                folderText.setText(Preferences.getInstance().get(KEY_SAVE_FOLDER, String.class, defaultFolder));
                return;
            }
            if (!folder.endsWith("/")) {
                folder += "/";
            }
            Preferences.getInstance().put(KEY_SAVE_FOLDER, folder);
            folderText.setText(folder);
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_settings;
    }
}
