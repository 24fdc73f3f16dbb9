/*
 * Reads message text from the OSFMessage resource bundle, decoded through UTF8Control, for a given
 * locale or for the current context's user locale.
 */
package com.velvora.osf.manager;

import com.velvora.are.resource.UTF8Control;
import com.velvora.osf.OSFContext;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * @Description:读取i18n信息
 */
public class OSFI18nManager
{
    public static final String OSF_MESSAGE_RESOURCE_NAME = "com.velvora.osf.OSFMessage";

    /**
     * 根据指定的国际化语言读取OSFMessage资源
     * @param key
     * @param locale
     * @return
     */
    public static String getOSFMessage(String key, Locale locale)
    {
        if (locale == null)
        {
            // A null locale falls back to the JVM default.
            locale = Locale.getDefault();
        }

        ResourceBundle resource = ResourceBundle.getBundle(OSF_MESSAGE_RESOURCE_NAME, locale, new UTF8Control());
        // ResourceBundle.getString throws MissingResourceException when the key is absent.
        return resource.getString(key);
    }

    /**
     * 根据调用上下文的语言设置读取OSFMessage资源，无上下文时使用默认语言
     * @param key
     * @return
     */
    public static String getOSFMessageUsingContextLocale(String key)
    {
        OSFContext context = OSFContext.getContext();
        Locale locale = null;
        if (context != null) {
        	// If the context has no locale, getOSFMessage still applies the default locale.
        	locale = context.userLocale();
        } else {
        	locale = Locale.getDefault();
        }
        return getOSFMessage(key, locale);
    }


}
