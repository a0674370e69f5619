package com.sd02.common.base;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

/** A screen (activity or fragment) that can open other screens. */
public interface BaseV extends LifecycleOwner {

    FragmentActivity getActivity();

    void go2Next(Class<?> cls, ActivityFlag flag);
}
