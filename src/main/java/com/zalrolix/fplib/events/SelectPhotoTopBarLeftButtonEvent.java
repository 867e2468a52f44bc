package com.zalrolix.fplib.events;

/** Posted on the picker's bus (BusProvider). */
public class SelectPhotoTopBarLeftButtonEvent {
}
