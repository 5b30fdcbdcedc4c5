package com.mivorio.dev603083.app845499;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * This sets g to PREFER_ARGB_8888 on every builder it is passed.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
