package com.org.sanguoqy02.Util;

import android.content.Context;

import com.umeng.analytics.game.UMGameAgent;

public class Umen
{

    private static Context m_context;

    /**
     * Call this first; every other method passes the stored context, which stays null until init
     * has run.
     */
    public static void init(Context context){
        m_context=context;

        UMGameAgent.setDebugMode(false);
        UMGameAgent.init(m_context);
    }

    /**
     * Pair resume and pause with the activity's own onResume and onPause so sessions are counted.
     */
    public static void resume() {
        UMGameAgent.onResume(m_context);
    }

    public static void pause(){
        UMGameAgent.onPause(m_context);
    }

    //友盟自定义统计
    public static void event(String event_name){

        UMGameAgent.onEvent(m_context, event_name);
    }

    public static void eventBegin(String event_name){

        UMGameAgent.onEvent(m_context, event_name);
    }
    public static void eventEnd(String event_name){

        UMGameAgent.onEvent(m_context, event_name);
    }

    //友盟错误统计
    public static void error(String text){

        UMGameAgent.reportError(m_context, text);
    }

    //登录统计
    public static void SignIn(String Provider,String ID){

        UMGameAgent.onProfileSignIn(Provider, ID);
    }

    public static void SignOff(){

        UMGameAgent.onProfileSignOff();
    }

    /**
     * The same money value is passed in both amount positions of the pay call.
     */
    public static void Pay(String orderID,int money){

        UMGameAgent.pay(money, orderID, 1, money, 2);
    }
}
