/*
 * Compiles GLSL source into an OpenGL ES 2.0 shader object, logging the driver's info log and
 * deleting the shader when compilation fails.
 */
package app.render;

import android.opengl.GLES20;

import app.core.Log;

public class ShaderCompiler {

    // Returns the shader handle, or 0 when creation or compilation failed.
    public static int compileShader(String shaderCode, int type) {
        int shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            // The compile status is read into a one-element array, and zero there means the driver
            // rejected the source.
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.error("Shader compile error.");
                Log.error(GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }
}
