// Part of the stand-in for the Firebase Realtime Database: how the in-memory server stores values
// (a tree of Map, String, Long, Double and Boolean), converts them to and from the app's beans, and
// orders them. Stored maps are never changed once built: a write copies the maps along its path.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Values {

    private Values() {
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static List<String> join(List<String> base, String relative) {
        List<String> path = new ArrayList<>(base);
        path.addAll(split(relative));
        return path;
    }

    static Object at(Object node, List<String> path) {
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    /** Returns node with the value at path from index i replaced; empty maps vanish. */
    static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> map = new HashMap<>(children(node));
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** The stored form of a value the app writes. Integral numbers are kept as Long. */
    static Object toTree(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0E15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<?, ?> map = value instanceof Map ? (Map<?, ?>) value : beanToMap(value);
        if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
            return now;
        }
        Map<String, Object> tree = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object child = toTree(entry.getValue(), now);
            if (child != null) {
                // Keys are stored as given here, unlike Firebase, which rejects a key containing
                // '.', '#', '$', '[' or ']' with a DatabaseException.
                tree.put(String.valueOf(entry.getKey()), child);
            }
        }
        return tree.isEmpty() ? null : tree;
    }

    /** A copy the app may change: maps become new HashMaps. */
    static Object plain(Object node) {
        // Maps stay maps here, unlike Firebase's getValue(), which gives a List for a node whose
        // keys are mostly sequential integers from 0.
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : children(node).entrySet()) {
            copy.put(entry.getKey(), plain(entry.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class) {
            return (T) plain(value);
        }
        if (type == String.class) {
            if (value instanceof String) {
                return (T) value;
            }
        } else if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Boolean) {
                return (T) value;
            }
        } else if (type == Integer.class || type == int.class) {
            // A number outside the target's range is narrowed by intValue here, and by longValue
            // in the Long case below, unlike Firebase, which throws a DatabaseException for it.
            if (value instanceof Number) {
                return (T) Integer.valueOf(((Number) value).intValue());
            }
        } else if (type == Long.class || type == long.class) {
            if (value instanceof Number) {
                return (T) Long.valueOf(((Number) value).longValue());
            }
        } else if (type == Double.class || type == double.class) {
            if (value instanceof Number) {
                return (T) Double.valueOf(((Number) value).doubleValue());
            }
        } else if (type == Float.class || type == float.class) {
            if (value instanceof Number) {
                return (T) Float.valueOf(((Number) value).floatValue());
            }
        } else if (Map.class.isAssignableFrom(type)) {
            if (value instanceof Map) {
                return (T) plain(value);
            }
        } else if (value instanceof Map) {
            return mapToBean(children(value), type);
        }
        // An enum type given its name as a String ends in this exception, and a List type given a
        // map fails in mapToBean, unlike Firebase's mapper, which converts both.
        throw new DatabaseException("Can't convert a value of type " + value.getClass().getName()
                + " to " + type.getName());
    }

    /** The property name of a getter or setter: its annotation, or its name without the prefix
     *  and with the leading capitals lowered. */
    private static String propertyName(Method method, int prefixLength) {
        PropertyName annotation = method.getAnnotation(PropertyName.class);
        if (annotation != null) {
            return annotation.value();
        }
        char[] name = method.getName().substring(prefixLength).toCharArray();
        for (int i = 0; i < name.length && Character.isUpperCase(name[i]); i++) {
            name[i] = Character.toLowerCase(name[i]);
        }
        return new String(name);
    }

    private static String propertyName(Field field) {
        PropertyName annotation = field.getAnnotation(PropertyName.class);
        return annotation != null ? annotation.value() : field.getName();
    }

    private static boolean isProperty(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers);
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        try {
            // No @Exclude annotation is checked on getters or fields here, unlike Firebase, which
            // leaves excluded properties out of the written map.
            for (Method method : bean.getClass().getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                        || method.getDeclaringClass() == Object.class) {
                    continue;
                }
                String name = method.getName();
                Class<?> type = method.getReturnType();
                if (name.startsWith("get") && name.length() > 3 && type != void.class) {
                    map.put(propertyName(method, 3), method.invoke(bean));
                } else if (name.startsWith("is") && name.length() > 2
                        && (type == boolean.class || type == Boolean.class)) {
                    map.put(propertyName(method, 2), method.invoke(bean));
                }
            }
            for (Field field : bean.getClass().getFields()) {
                if (isProperty(field)) {
                    map.put(propertyName(field), field.get(bean));
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new DatabaseException("Can't read " + bean.getClass().getName(), e);
        }
        return map;
    }

    private static <T> T mapToBean(Map<String, Object> map, Class<T> type) {
        Map<String, Method> setters = new HashMap<>();
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (!Modifier.isStatic(method.getModifiers()) && name.startsWith("set") && name.length() > 3
                    && method.getParameterTypes().length == 1 && !setters.containsKey(propertyName(method, 3))) {
                setters.put(propertyName(method, 3), method);
            }
        }
        Map<String, Field> fields = new HashMap<>();
        for (Field field : type.getFields()) {
            if (isProperty(field) && !Modifier.isFinal(field.getModifiers())) {
                fields.put(propertyName(field), field);
            }
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Method setter = setters.get(entry.getKey());
                Field field = fields.get(entry.getKey());
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getParameterTypes()[0]));
                } else if (field != null) {
                    field.set(bean, convert(entry.getValue(), field.getType()));
                } else {
                    Log.w("Firebase", "No setter/field for " + entry.getKey() + " found on " + type.getName());
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException(type.getName() + " has no constructor without arguments", e);
        } catch (InvocationTargetException e) {
            throw new DatabaseException("Can't fill " + type.getName(), e.getCause());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new DatabaseException("Can't fill " + type.getName(), e);
        }
    }

    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (Integer) (int) value : null;
    }

    /** Absent values first, then false, true, numbers, strings, and maps last (all equal). */
    static int compareValues(Object a, Object b) {
        int rank = rank(a) - rank(b);
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        return value instanceof String ? 3 : 4;
    }
}
