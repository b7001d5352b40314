package com.telrator;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.telrator.Images.ResultImage;

/**
 * One page of the gallery: the image of one saved result, loaded from its Uri (a content URI, or a file path
 * before Q). The image view takes no touches, so taps reach the pager.
 */
public class ViewPagerItemFragment extends Fragment {

    private static final String ARG_URI = "uri";

    /**
     * Only the Uri is kept, and it goes in the arguments so that pages recreated by the pager
     * still load.
     */
    public static ViewPagerItemFragment getInstance(ResultImage resultImage) {
        ViewPagerItemFragment fragment = new ViewPagerItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URI, resultImage.GetUri());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of this layout must be the ImageView, or the cast fails.
        ImageView imageView = (ImageView) inflater.inflate(R.layout.fragment_view_pager_item, container, false);
        // setImageURI opens content URIs through the resolver. A plain file path parses to a Uri
        // with no scheme and is opened as a file.
        imageView.setImageURI(Uri.parse(requireArguments().getString(ARG_URI)));
        return imageView;
    }
}
