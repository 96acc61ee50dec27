package com.mivorio.dev137436.app239156;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(f_2 builder) {
		// Requests ARGB_8888 decoding: full colour and alpha, more memory.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
