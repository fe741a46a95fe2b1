package com.org.sanguoqy02.Util;

import android.content.Context;

/**
 * Ad hooks; as written, the load methods return at once and the show and close methods have empty
 * bodies.
 */
public class ADHelper

{
    private static Context m_context;

    private static String Picture_POSITION_ID = "";
    private static String Video_POSITION_ID = "";

    /**
     * Keeps the context in a static field, then starts the picture load before the video load.
     */
    public static void init(Context context){

        m_context=context;

        ADHelper.LoadAD();

        ADHelper.LoadVideoAD();
    }

    public static void LoadAD(){

        return;
    }
    public static void ShowAD() {


    }
    public static void CloseAD() {

    }

    public static void LoadVideoAD(){


        return;
    }

    public static  void ShowVideoAD(){


    }

}
