// Stand-in for Glide's module interface under its short name: a applies a module's options.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
