package com.talrifen.deviceAPI;

import android.content.Intent;

/**
 * Lets TalrifenActivity hand the result of the activity that the ImagePicker plugin started back to it.
 */
public interface ImagePickerDelegate {
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
