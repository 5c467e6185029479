package videoeditor.app.base.fragment;

import app.audio.convert.BaseFragment;

/**
 * Base of tool screens shown in view_container1, over the main screen. MainActivity's Back pops
 * them first.
 */
public abstract class ToolFragment extends BaseFragment {
}
