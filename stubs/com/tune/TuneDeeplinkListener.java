// Stand-in for the TUNE attribution SDK (not served by any registry): deferred deep link callback type.
package com.tune;

public interface TuneDeeplinkListener {
}
