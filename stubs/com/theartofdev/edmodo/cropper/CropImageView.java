// Stand-in for the android-image-cropper library, which no registry here serves: only the guideline
// option that NativeGallery asks for.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        ON
    }
}
