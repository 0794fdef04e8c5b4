/*
 * Reads and writes rows of the baby table through SQLTemplate, mapping the columns id, name, sex
 * and birthday onto Baby objects, with name going to username. Lookups by id go through a small
 * LRU cache, while list always queries the table. Every write first drops the id from the cache,
 * so the next get reloads that row from the database.
 */
package com.selbenia.bb.service;

import android.database.Cursor;
import android.util.LruCache;

import com.selbenia.bb.model.Baby;
import com.selbenia.bb.utils.SQLTemplate;

import java.util.ArrayList;
import java.util.List;

public class BabyService {

    /**
     * Keyed by baby id; LruCache counts each entry as 1 by default, so at most 10 babies are held
     * and the least recently used one is evicted first.
     */
    private LruCache<String,Baby> babyLruCache;

    public BabyService() {
        babyLruCache = new LruCache<>(10);
    }

    public Baby get(String id) {
        Baby baby = babyLruCache.get(id);
        // On a cache miss, queries by id; when no row matches, null is returned and nothing is
        // cached, so the next call queries again.
        if (baby == null) {
            Cursor cursor = SQLTemplate.rawQuery("select * from baby where id = ?", new String[]{id});
            if (cursor.moveToFirst()) {
                baby = new Baby();
                baby.setId(cursor.getString(cursor.getColumnIndex("id")));
                baby.setUsername(cursor.getString(cursor.getColumnIndex("name")));
                baby.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
                baby.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
                babyLruCache.put(id,baby);
            }
            cursor.close();
        }
        return baby;
    }

    /**
     * Returns an empty list, not null, when the table has no rows.
     */
    public List<Baby> list() {
        List<Baby> babyList = new ArrayList<>();
        Cursor cursor = SQLTemplate.rawQuery("select * from baby",null);
        while (cursor.moveToNext()) {
            Baby baby = new Baby();
            baby.setId(cursor.getString(cursor.getColumnIndex("id")));
            baby.setUsername(cursor.getString(cursor.getColumnIndex("name")));
            baby.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
            baby.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));

            babyList.add(baby);
        }
        cursor.close();
        return babyList;
    }

    public void save(String id,String username,int sex,String birthday) {
        // Dropping the cached copy first keeps a stale Baby from hiding the row written below.
        babyLruCache.remove(id);
        SQLTemplate.execSQL("insert into baby(id,name,sex,birthday) values(?,?,?,?)",new Object[]{id,username,sex,birthday});
    }

    public void update(String id,String username,int sex,String birthday) {
        babyLruCache.remove(id);
        SQLTemplate.execSQL("update baby set name = ?,sex = ?,birthday = ? where id = ?",new Object[]{username,sex,birthday,id});
    }

    public void delete(String id) {
        babyLruCache.remove(id);
        SQLTemplate.execSQL("delete from baby where id = ?",new String[]{id});
        // Also deletes the relation rows whose bid is this id, so no relation row keeps pointing
        // at the removed baby.
        SQLTemplate.execSQL("delete from relation where bid = ?",new String[]{id});
    }

}
