/*
 * Turns the getter values of a subclass into a URL-encoded "name=value&..." string by reflection.
 * toHttpParameterString collects public, non-static getters that take no arguments, sorts them by
 * derived name, invokes each on this object and skips null results. It then joins the encoded
 * pairs with '&'. parameterName builds each name and valueString formats Date, enum and other
 * values.
 */
package jp.ralnovio.adf.net.http;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * HTTPで送るパラメータの基底クラスです。サブクラスの public な引数なしの getXxx() がパラメータになり、
 * 名前は get を除いて先頭を小文字にしたもの（getLoginId → loginId、getprojectId → projectId）です。
 * 値が null のものは送りません。Date は toStringForCmsGMT の形、列挙型は名前で送ります。
 * 並びは名前の順です。
 */
public class HttpParameterObject {

    public static final String DefaultCharset = "UTF-8";

    /**
     * "name=value&..." 形式（UTF-8でURLエンコード）のパラメータ文字列を返します。
     */
    public String toHttpParameterString() {
        return toHttpParameterString(DefaultCharset);
    }

    /**
     * "name=value&..." 形式（指定の文字コードでURLエンコード）のパラメータ文字列を返します。
     */
    public String toHttpParameterString(String charset) {
        // getMethods includes inherited public methods, so getters declared in superclasses become
        // parameters too.
        List<Method> getters = new ArrayList<Method>();
        for (Method method : getClass().getMethods()) {
            String name = method.getName();
            // The length check rules out a bare "get", which would leave an empty name and make
            // charAt(0) in parameterName throw. getClass is excluded because every object inherits
            // it.
            if (name.length() > 3 && name.startsWith("get") && !name.equals("getClass")
                    && method.getParameterTypes().length == 0
                    && !Modifier.isStatic(method.getModifiers())
                    && method.getReturnType() != void.class) {
                getters.add(method);
            }
        }
        // The sort gives a stable order, because getMethods returns methods in no particular
        // order. For example, getProjectId and getLoginId produce "loginId=...&projectId=...".
        Collections.sort(getters, new Comparator<Method>() {
            @Override
            public int compare(Method m1, Method m2) {
                return parameterName(m1).compareTo(parameterName(m2));
            }
        });
        try {
            StringBuilder sb = new StringBuilder();
            for (Method getter : getters) {
                // パッケージ外から見えないクラス（無名クラスなど）のgetterも読む
                getter.setAccessible(true);
                Object value = getter.invoke(this);
                if (value == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Names and values are encoded separately, so an '&' or '=' inside a value cannot
                // split a pair. URLEncoder also turns spaces into '+'.
                sb.append(URLEncoder.encode(parameterName(getter), charset));
                sb.append('=');
                sb.append(URLEncoder.encode(valueString(value), charset));
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes IllegalArgumentException. Any other failure,
            // including an exception thrown by a getter, becomes IllegalStateException naming the
            // class.
            throw new IllegalArgumentException(e);
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the parameter of " + getClass().getName(), e);
        }
    }

    private static String parameterName(Method getter) {
        // Only the first character is lowered: "getLoginId" gives "loginId" and "getURL" gives
        // "uRL".
        String name = getter.getName().substring(3);
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static String valueString(Object value) {
        // Dates and enums are checked before the generic toString, so an enum is sent by its name
        // even when it overrides toString.
        if (value instanceof Date) {
            return DateTimeUtil.toStringForCmsGMT((Date) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }
}
