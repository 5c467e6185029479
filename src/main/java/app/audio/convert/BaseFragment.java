package app.audio.convert;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.audio.util.Preferences;

import com.lachkar.edit_video.maker.lachkar.R;

/**
 * Base of the app's screens. The layout comes from getLayoutId and holds the screen's own toolbar
 * (R.id.toolbar). setupToolbar and then initViews run once the view exists. Screens open others in
 * containerId, the activity's view_container.
 */
public abstract class BaseFragment extends Fragment {
    protected int containerId = R.id.view_container;
    /**
     * True for screens shown in view_container, the first layer of MainActivity.
     */
    protected boolean isFirstLayer = true;
    private View rootView;

    protected abstract int getLayoutId();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Preferences.init(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        // Touches fall through a screen added on top of another unless the top one takes them.
        rootView.setClickable(true);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        initViews();
    }

    public <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    public Toolbar getToolbar() {
        return findView(R.id.toolbar);
    }

    public void setupToolbar() {
    }

    public void initViews() {
    }

    /**
     * Replaces what the container shows; Back returns to it.
     */
    public void showFragment(BaseFragment fragment, int containerId) {
        getParentFragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Puts the fragment on top of what the container shows; Back removes it.
     */
    public void addFragment(BaseFragment fragment, int containerId) {
        getParentFragmentManager().beginTransaction()
                .add(containerId, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Replaces this screen without keeping it on the back stack.
     */
    public void replaceFragment(BaseFragment fragment, int containerId) {
        getParentFragmentManager().popBackStack();
        showFragment(fragment, containerId);
    }
}
