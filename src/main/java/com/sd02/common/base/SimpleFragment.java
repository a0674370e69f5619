package com.sd02.common.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.gyf.immersionbar.ImmersionBar;
import com.sd02.common.data.ArgName;
import com.sd02.common.event.BusEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;


/**
 * Base page: fills the {@link ArgName} fields from the arguments, inflates the layout, registers on
 * the event bus when {@link #useEventBus()} is true (until the view is destroyed, so a hidden or
 * paused page still hears events), then runs initView, initData and initListener.
 */
public abstract class SimpleFragment extends Fragment implements BaseV {

    public FragmentActivity mActivity;

    public Context mContext;

    private ImmersionBar immersionBar;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        mContext = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SimpleActivity.injectArgs(this, getArguments(), SimpleFragment.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (useEventBus()) {
            EventBus.getDefault().register(this);
        }
        initView();
        initData();
        initListener();
    }

    @Override
    public void onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            onUserVisibilityChanged(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden()) {
            onUserVisibilityChanged(false);
        }
    }

    /** A page shown or hidden by its host (tabs) becomes visible or invisible to the user. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            onUserVisibilityChanged(!hidden);
        }
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public void initListener() {
    }

    public abstract void onUserVisibilityChanged(boolean userVisible);

    public boolean useEventBus() {
        return false;
    }

    /** Delivered on the main thread: events are posted from socket threads and handlers touch views. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processMessageEvent(BusEvent event) {
    }

    /** The status bar of this page, made on first use. */
    public ImmersionBar getImmersionBar() {
        if (immersionBar == null) {
            immersionBar = ImmersionBar.with(this);
        }
        return immersionBar;
    }

    /** Calls {@code observer} with each value of {@code liveData} while this page is alive. */
    public <T> void observe(LiveData<T> liveData, Observer<T> observer) {
        liveData.observe(this, observer);
    }

    /**
     * Starts {@code cls} with {@code flag}'s bundle as extras. {@link ActivityFlag#JUST_FINISH} then
     * finishes the host activity.
     */
    @Override
    public void go2Next(Class<?> cls, ActivityFlag flag) {
        FragmentActivity activity = requireActivity();
        Intent intent = new Intent(activity, cls);
        Bundle bundle = flag.getBundle();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        if (flag == ActivityFlag.JUST_FINISH) {
            activity.finish();
        }
    }

    /** The host's loading cover. */
    public void showActionLoading() {
        if (getActivity() instanceof SimpleActivity) {
            ((SimpleActivity) getActivity()).showActionLoading();
        }
    }

    public void hideActionLoading() {
        if (getActivity() instanceof SimpleActivity) {
            ((SimpleActivity) getActivity()).hideActionLoading();
        }
    }
}
