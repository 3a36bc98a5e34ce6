// Stand-in for Glide's GlideBuilder: holds the decode format a Glide module chooses. Images are
// decoded as RGB_565 unless a module asks for more.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {
    public DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;
}
