package com.wellaren.web;

import android.app.Fragment;

/** The base of the app's fragments. */
public class BaseFragment extends Fragment {
}
