/*
 * Keeps one eagerly created shared instance and the Context last passed to setContext; m_Context
 * is null until the first call, and each later call replaces it.
 */
package jp.obreto.cutleryapps;

import android.content.Context;

/**
 * Singleton that keeps the activity's context for the platform side of the game.
 */
public class CutleryAppsPlatformManager {

    public static CutleryAppsPlatformManager s_Instance = new CutleryAppsPlatformManager();
    protected Context m_Context = null;

    public static CutleryAppsPlatformManager getInstance()
    {
        return s_Instance;
    }

    public void setContext(Context context)
    {
        m_Context = context;
    }
}
