// Stands in for the ImageListener of the CarouselView library (com.synnapps:carouselview), which no
// registry here serves: only what the app calls.
package com.synnapps.carouselview;

import android.widget.ImageView;

/** Fills the image of one page of a CarouselView. */
public interface ImageListener {

    void setImageForPosition(int position, ImageView imageView);
}
