package com.zalrolix.screens.mydeals;

public class MDPhotoEditHelper extends com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper {
}
