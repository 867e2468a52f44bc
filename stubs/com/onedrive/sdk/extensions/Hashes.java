// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): hashes of a file's content.
package com.onedrive.sdk.extensions;

public class Hashes {
    public String crc32Hash;
    public String sha1Hash;
}
