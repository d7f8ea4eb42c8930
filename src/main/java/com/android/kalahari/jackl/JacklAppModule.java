/*
 * Glide app module; @GlideModule lets Glide's annotation processor generate GlideApp, and
 * applyOptions leaves the builder at its defaults.
 */
package com.android.kalahari.jackl;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class JacklAppModule extends AppGlideModule {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }
}
