package com.sd02.common.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.sd02.common.data.ArgName;
import com.sd02.common.event.BusEvent;
import com.sd02.common.toolbar.ToolbarConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.reflect.Field;

/**
 * Base screen: fills the {@link ArgName} fields from the intent extras, sets the layout, sets up the
 * status bar, registers on the event bus when {@link #useEventBus()} is true, then runs
 * initView, initData and initListener.
 */
public abstract class SimpleActivity extends AppCompatActivity implements BaseV {

    protected ImmersionBar immersionBar;

    private View loadingView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        injectArgs(this, getIntent().getExtras(), SimpleActivity.class);
        ToolbarConfig toolbar = configToolbar();
        if (toolbar == null) {
            setContentView(getLayoutId());
        } else {
            setContentView(toolbar.wrap(this, getLayoutId()));
        }
        immersionBar = ImmersionBar.with(this);
        initImmersionBar();
        if (useEventBus()) {
            EventBus.getDefault().register(this);
        }
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /** Sets every field of [target] below [base] marked with {@link ArgName} from the value of the same name in [bundle], if present. */
    static void injectArgs(Object target, @Nullable Bundle bundle, Class<?> base) {
        if (bundle == null) {
            return;
        }
        for (Class<?> c = target.getClass(); c != base; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getAnnotation(ArgName.class) == null || !bundle.containsKey(field.getName())) {
                    continue;
                }
                Object value = bundle.get(field.getName());
                if (value == null && field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(target, value);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public void initListener() {
    }

    public void initImmersionBar() {
        immersionBar.init();
    }

    public ImmersionBar getImmersionBar() {
        return immersionBar;
    }

    /** A title bar above the layout; null (the default) for none. */
    public ToolbarConfig configToolbar() {
        return null;
    }

    public boolean useEventBus() {
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent e) {
        processMessageEvent(e);
    }

    public void processMessageEvent(BusEvent event) {
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    /**
     * Starts {@code cls} with {@code flag}'s bundle as extras. {@link ActivityFlag#JUST_FINISH} then
     * finishes this screen. Safe to call from any thread: the work runs on the main thread.
     */
    @Override
    public void go2Next(Class<?> cls, ActivityFlag flag) {
        runOnUiThread(() -> {
            Intent intent = new Intent(this, cls);
            Bundle bundle = flag.getBundle();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
            if (flag == ActivityFlag.JUST_FINISH) {
                finish();
            }
        });
    }

    public void back2Pre() {
        finish();
    }

    /** Covers the screen with a progress spinner that also swallows touches. */
    public void showActionLoading() {
        ViewGroup content = findViewById(android.R.id.content);
        if (loadingView == null) {
            FrameLayout layout = new FrameLayout(this);
            layout.setClickable(true);
            ProgressBar progressBar = new ProgressBar(this);
            layout.addView(progressBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            loadingView = layout;
        }
        if (loadingView.getParent() == null) {
            content.addView(loadingView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void hideActionLoading() {
        if (loadingView != null && loadingView.getParent() instanceof ViewGroup) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
    }
}
