/*
 * Base for the app's fragments. Subclasses build their views in onCreateCustomView, which
 * onCreateView returns unchanged. They wrap requests in showProgressDialog and hideProgressDialog
 * and report results with showToast. One dialog is created on the first show and reused
 * afterwards.
 */
package com.Lansatec.tab;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * A fragment whose view comes from onCreateCustomView, with a progress dialog and toasts for its
 * requests.
 */
public abstract class BaseFragment extends Fragment {

    /** Told when a fragment has built its view, before it requests its first page. */
    public interface OnCreateFragmentListener {
        void onCreate(BaseFragment fragment);
    }

    protected OnCreateFragmentListener mOnCreateFragmentListener;

    private ProgressDialog progressDialog;

    public abstract View onCreateCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateCustomView(inflater, container, savedInstanceState);
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            // The user cannot dismiss the dialog, so only hideProgressDialog closes it.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // Before the first show there is no dialog, and hiding does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
