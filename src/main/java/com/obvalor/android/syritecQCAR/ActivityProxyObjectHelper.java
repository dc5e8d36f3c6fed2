/*
 * Finds helper classes named in the app's manifest meta-data and forwards each activity lifecycle
 * event to them by reflection. onCreate scans the meta-data for keys whose value is
 * UnityPlayerActivityProxy and loads each such key as a class into a list. It then calls each
 * class's takeContext, and then each class's onCreate. Every later method walks that list and
 * invokes a public static method with the same name and parameter types. onCreate must run before
 * the others, because they only iterate the list it fills. Any failure in a forwarded call is
 * swallowed, so a class lacking a method is simply skipped.
 */
package com.obvalor.android.syritecQCAR;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ActivityProxyObjectHelper {
    /**
     * Meta-data value that marks a key as a proxy class name; it is compared ignoring case.
     */
    final public static String metaDataValue = "UnityPlayerActivityProxy";

    private Activity _context;
    /**
     * Filled only by onCreate. Each call appends again, so a second onCreate would make every
     * dispatch repeat.
     */
    private List<Class> _proxyClasses = new ArrayList<Class>();
    
    public ActivityProxyObjectHelper(Activity context)
    {
        _context = context;
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            ApplicationInfo ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;
            // Bundle keys are unique, so one scan adds each class at most once. A manifest with no
            // meta-data leaves metaData null, and the resulting NullPointerException is caught
            // below, leaving the list empty.
            for (String key : b.keySet())
            {
                try 
                {
                    Object v = b.get(key);
                    if (v instanceof String && ((String)v).equalsIgnoreCase(metaDataValue))
                    {
                        try 
                        {
                            // The key is used as a fully qualified class name; a missing class is
                            // logged and skipped while the scan continues.
                            Class proxyClass = Class.forName(key);
                            _proxyClasses.add(proxyClass);
                            Log.i("unityactivitybridge", "found Activity proxy class: "+proxyClass);
                        } 
                        catch (ClassNotFoundException e) 
                        {
                            Log.e("unityactivitybridge", "no proxy class found for " + key);
                        }
                    }
                }
                catch (Exception e) {}
            }
       }
       catch (PackageManager.NameNotFoundException e)
       {
           Log.i("unityactivitybridge", "Failed to load meta-data, NameNotFound: " + e.getMessage());
       }
       catch (NullPointerException e)
       {
           Log.e("unityactivitybridge", "Failed to load meta-data, NullPointer: " + e.getMessage());
       }
        // takeContext runs for all classes before any onCreate, so every proxy holds the activity
        // before its onCreate sees the saved state.
        for (Class c : _proxyClasses)
        {
            try
            {
                Method m = c.getMethod("takeContext", Activity.class);
                // A null receiver means only static methods work; an instance method throws, and
                // the error is silently ignored.
                m.invoke(null, _context);
            }
            catch (Exception e) {}
        }        
        for (Class c : _proxyClasses)
        {
            try 
            {
                Method m = c.getMethod("onCreate", Bundle.class);
                m.invoke(null, savedInstanceState);
            }
            catch (Exception e) {}
        }
    } 
    
    protected void onNewIntent(Intent intent)
    {
        for (Class c : _proxyClasses)
        {
            try 
            {
                Method m = c.getMethod("onNewIntent", Intent.class);
                m.invoke(null, intent);
            }
            catch (Exception e) {}
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (Class c : _proxyClasses)
        {
            try
            {
                // The int.class parameters must match the proxy's signature exactly; a method
                // declared with Integer would not be found.
                Method m = c.getMethod("onActivityResult", int.class, int.class, Intent.class);
                m.invoke(null, requestCode, resultCode, data);
            }
            catch (Exception e) {}
        }        
    }

    protected void onStart()
    {       
        for (Class c : _proxyClasses)
        {           
            try 
            {
                Method m = c.getMethod("onStart");
                m.invoke(null);
            }
            catch (Exception e) {}
        }        
    }

    protected void onStop()
    {
        for (Class c : _proxyClasses)
        { 
            try 
            {
                Method m = c.getMethod("onStop");
                m.invoke(null);
            }
            catch (Exception e) {}
        }
    }
    
    protected void onDestroy()
    {
        for (Class c : _proxyClasses)
        { 
            try 
            {
                Method m = c.getMethod("onDestroy");
                m.invoke(null);
            }
            catch (Exception e) {}
        }
    }
    
    protected void onRestart()
    {
        for (Class c : _proxyClasses)
        {       
            try 
            {
                Method m = c.getMethod("onRestart");
                m.invoke(null);
            }
            catch (Exception e) {}
        }
    }
    
    public void onPause() 
    {
        for (Class c : _proxyClasses)
        {
            try 
            {
                Method m = c.getMethod("onPause");
                m.invoke(null);
            }
            catch (Exception e) {}
        }
    }

    public void onResume() 
    {
        for (Class c : _proxyClasses)
        {
            try 
            {
                Method m = c.getMethod("onResume");
                m.invoke(null);
            }
            catch (Exception e) {}
        }    
    }
    
    public void onBackPressed()
    {
        for (Class c : _proxyClasses)
        {
            try 
            {
                Method m = c.getMethod("onBackPressed");
                m.invoke(null);
            }
            catch (Exception e) {}
        }
    }
    
    /**
     * Every proxy gets the same Bundle instance, so later proxies see the keys that earlier ones
     * put into it.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        for (Class c : _proxyClasses)
        { 
            try 
            {
                Method m = c.getMethod("onSaveInstanceState", Bundle.class);
                m.invoke(null, savedInstanceState);
            }
            catch (Exception e) {}
        }
    }
    
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        for (Class c : _proxyClasses)
        { 
            try 
            {
                Method m = c.getMethod("onRestoreInstanceState", Bundle.class);
                m.invoke(null, savedInstanceState);
            }
            catch (Exception e) {}
        }
    }
    
    public void onConfigurationChanged(Configuration newConfig)
    {
        for (Class c : _proxyClasses)
        { 
            try 
            {
                Method m = c.getMethod("onConfigurationChanged", Configuration.class);
                m.invoke(null, newConfig);
            }
            catch (Exception e) {}
        }
    }
}
