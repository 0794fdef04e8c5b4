/*
 * Registry that maps a class to one shared instance: four services are built when the class loads,
 * put adds or replaces an entry by the object's runtime class, and create returns null for classes
 * that were never registered.
 */
package com.selbenia.bb.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 按类型缓存并提供唯一的服务对象
 */
public class ServiceFactory {

    private static Map<Class,Object> map = new HashMap<>();

    static {
        map.put(UserService.class,new UserService());
        map.put(BabyService.class,new BabyService());
        map.put(RelationService.class,new RelationService());
        map.put(DraftService.class,new DraftService());
    }

    public static void put(Object object) {
        map.put(object.getClass(),object);
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> key) {
        return (T) map.get(key);
    }

}
