package com.zalrolix.screens.mydeals;

public class DefaultPhotoEditHelper extends MDPhotoEditHelper {
}
