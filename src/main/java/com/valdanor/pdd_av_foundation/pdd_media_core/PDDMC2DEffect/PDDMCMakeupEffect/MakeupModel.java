/*
 * Describes one makeup layer and turns it into GL data: loadSucaiTexture uploads its PNG once as a
 * texture, and setupMatrix builds a matrix that maps its rect onto the unit square.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DEffect.PDDMCMakeupEffect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.Matrix;
import android.util.Log;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.texture.TextureLoader;

import java.io.File;

/**
 * 美妆类
 */
public class MakeupModel {
    public Resources resources;
    public Rect rect;
    public Color color;
    public String type;
    public int blendMode;
    public float intensity;
    public float inputColor;

    /**
     * Column-major 4x4 matrix in the layout that android.opengl.Matrix expects; setupMatrix fills
     * it.
     */
    public float[] matrix = new float[16];

    /**
     * -1 means no texture has been uploaded yet.
     */
    public int textureId = -1;


    public void loadSucaiTexture(String cacheDir) {
        // No separator is added between resources.path and name, so path must end with one:
        // cacheDir "/c", path "lip/", name "a" gives "/c/lip/a.png".
        String path = cacheDir + "/" + resources.path + resources.name + ".png";
        File f = new File(path);
        if (!f.exists()) {
            return;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
            // The bitmap is decoded on every call, but it is uploaded only the first time, so the
            // first texture is kept.
            if (textureId == -1) {
                textureId = TextureLoader.loadTexture(bitmap, -1, true);
            }
        } catch (Exception ex) {
            Log.e(type, "getBitmapFromFile: ", ex);
        }
    }

    public void setupMatrix() {
        Matrix.setIdentityM(matrix, 0);
        // scaleM and translateM post-multiply, so a point p maps to ((p.x-x)/width,
        // (p.y-y)/height); with x=10, width=20 the point 30 maps to 1. Width and height must be
        // nonzero.
        Matrix.scaleM(matrix, 0, 1.0f / rect.width, 1.0f / rect.height, 1.0f);
        Matrix.translateM(matrix, 0, -rect.x, -rect.y, 0);
    }

}
