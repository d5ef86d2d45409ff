// Stand-in for ImagePicker's crop view (com.lzy.imagepicker, not served by any registry): only the
// crop-box shape the app chooses. This picker crops the middle of the picture to the box without
// showing the box.
package com.lzy.imagepicker.view;

public class CropImageView {
    public enum Style {
        RECTANGLE
    }
}
