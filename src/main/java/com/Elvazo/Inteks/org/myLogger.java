/*
 * Static logging helpers over android.util.Log that split multi-line text so each line is logged
 * as its own entry. Tag derives a tag from the call stack for every line and adds each new tag
 * once to allTags, which DumpSender reads to build its logcat filters.
 */
package com.Elvazo.Inteks.org;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class myLogger {

		static String _tag = "";
		public static List<String> allTags = new ArrayList<String>();
		public myLogger(Context kannweg) {	}
		
		/**
		 * Takes the frame just before the first android.* frame and drops its last dotted segment,
		 * e.g. a.b.C gives a.b; if no class is found or the walk throws, "inteks" is used.
		 */
		public static String Tag() {
			String clss= "";
			try {
				StackTraceElement[] stack =  Thread.currentThread().getStackTrace();
				for( int i=0;i < stack.length;i++) {
					if(stack[i].getClassName().startsWith("android.")){
						clss = stack[i-1].getClassName();
						break;
					}
				}
				int pos = clss.lastIndexOf(".");
				if(pos>0)
					clss = clss.substring(0,pos);
			} catch (Exception e){
				Log.e("inteks","myLogger:cant get classname!!!");
			}
			if (clss.length() > 0)
				_tag = clss;
			else
				_tag = "inteks";

			if(!allTags.contains(_tag))
				allTags.add(_tag);
			
			return _tag;
		}

		public static boolean LogErr(String txt)
		{
			String[] lines=txt.trim().split("\n");
			for(String string : lines)
				Log.e(Tag(),string);
			return false;
		}

		
		public static boolean LogErr(String txt, Throwable e)
		{
			String Msg =  e.getMessage();
			String stack = android.util.Log.getStackTraceString(e);
			String lg = txt+"\n"+Msg+"\n"+stack;
			return LogErr(lg);
		}


		public static void LogInfo(String txt , Throwable e ) {
			String Msg =  e.getMessage();
			String stack = android.util.Log.getStackTraceString(e);
			String lg = txt+"\n"+Msg+"\n"+stack;
			String[] lines=lg.trim().split("\n");
			for(String string : lines)
				Log.i(Tag(),string);
		}

		public static void LogInfo(String txt ) {
			// Concatenating with "" turns a null txt into "null", so trim and split do not throw.
			txt = ""+txt;
			String[] lines=txt.trim().split("\n");
			for(String string : lines)
				Log.i(Tag(),string);
		}

}
