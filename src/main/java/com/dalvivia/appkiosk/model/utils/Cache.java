package com.dalvivia.appkiosk.model.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Кэш данных в настройках приложения.
 * <p/>
 * Объекты сериализуются и хранятся в виде строки Base64.
 *
 * @param <T> параметр, может быть только pojo
 */

public class Cache<T> {

    private final static String TAG = Cache.class.getSimpleName();

    /**
     * The class name is the preferences key, so there is one stored value per class. Renaming or
     * moving T's class leaves the old entry unreachable.
     */
    private final String key;

    private SharedPreferences preferences;

    /**
     * @param tClass  класс объекта, его имя используется как ключ / class object, its name is used as the key
     * @param context контекст/ context
     */
    public Cache(Class<T> tClass, Context context) {
        this.key = tClass.getName();
        // Same "Kiosk" file that AppMonitoring uses.
        this.preferences = context.getSharedPreferences("Kiosk", Context.MODE_PRIVATE);
    }

    /**
     * Сохранить материал в кеше
     * Save the material in the cache
     *
     * @param data сохраняемый объект / object to save
     */
    public void sava(T data) {
        // dat is null if serialization failed. putString with null removes the key, so a failed
        // save also drops the previous entry.
        String dat = serializeToString(data);
        preferences.edit().putString(key, dat).apply();
    }

    /**
     * Превращение материала в строку, для хранения,
     * и возможного восстановления
     * Turn the material into a string, for storage,
     * and the possible recovery
     *
     * @param data сериализуемый объект данных/ data object to serialize
     * @return упакованная строка или null при ошибке / packed string or null on error
     */
    private String serializeToString(T data) {
        String encoded = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(baos);
            // Throws NotSerializableException, an IOException, when data is not Serializable. The
            // method then returns null.
            os.writeObject(data);
            os.close();
            encoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            MyLog.e(TAG, e.getMessage());
        }
        return encoded;
    }


    /**
     * Получение данных из кеша.
     * Getting data from the cache.
     *
     * @return загруженный объект или null / loaded object or null
     */
    @Nullable
    public T getCache() {
        String dat = preferences.getString(key, "");
        // An absent or empty value returns null without decoding.
        return !TextUtils.isEmpty(dat) ? deSerializeFromString(dat) : null;
    }

    /**
     * Обрабатываем строку, конвертируем в объект данных
     * <p/>
     * / Processing line, converted into data object
     *
     * @param str строка закодированных в Base64 данных / Base64 encoded data string
     * @return объект данных/ object data
     */
    @SuppressWarnings("unchecked")
    private T deSerializeFromString(String str) {
        T object = null;
        if (str != null && !str.isEmpty()) {
            // Runs outside the try, so malformed Base64 throws IllegalArgumentException to the
            // caller instead of yielding null.
            byte[] data = Base64.decode(str.getBytes(), Base64.DEFAULT);
            ObjectInputStream is;
            try {
                is = new ObjectInputStream(new ByteArrayInputStream(data));
                object = (T) is.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // Any read failure, including a stored form that no longer matches the class,
                // yields null.
                MyLog.e(TAG, e.getMessage());
            }
        }
        return object;
    }
}
