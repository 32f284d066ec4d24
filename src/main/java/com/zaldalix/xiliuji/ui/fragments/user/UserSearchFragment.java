/*
 * Fragment subclass with only an empty public constructor and no behavior.
 */
package com.zaldalix.xiliuji.ui.fragments.user;

import com.zaltador.android.core.BaseFragment;

public class UserSearchFragment extends BaseFragment {


    public UserSearchFragment() {
        // Required empty public constructor
    }

}
