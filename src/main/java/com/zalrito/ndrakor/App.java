/*
 * Initializes Fresco for the whole process before any screen draws an image, using buffer memory
 * chunks and none of Fresco's native code.
 */
package com.zalrito.ndrakor;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        config.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, config.build());
    }
}
