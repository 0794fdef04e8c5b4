/*
 * Reads and writes the relation table through SQLTemplate, mapping the columns id, uid, name, bid,
 * role, owner, post and follow onto Relation objects, with name going to username. Nothing is
 * cached, so every call goes straight to the database, and each query closes its cursor before
 * returning.
 */
package com.selbenia.bb.service;

import android.database.Cursor;

import com.selbenia.bb.model.Relation;
import com.selbenia.bb.utils.SQLTemplate;

import java.util.ArrayList;
import java.util.List;

public class RelationService {

    /**
     * Always returns a new Relation; when no row matches, none of its setters are called, so
     * callers get an empty object instead of null and must check its fields.
     */
    public Relation get(String id) {
        Relation relation = new Relation();
        Cursor cursor = SQLTemplate.rawQuery("select * from relation where id = ?", new String[]{id});
        if (cursor.moveToFirst()) {
            relation.setId(cursor.getString(cursor.getColumnIndex("id")));
            relation.setUid(cursor.getString(cursor.getColumnIndex("uid")));
            relation.setUsername(cursor.getString(cursor.getColumnIndex("name")));
            relation.setBid(cursor.getString(cursor.getColumnIndex("bid")));
            relation.setRole(cursor.getString(cursor.getColumnIndex("role")));
            relation.setOwner(cursor.getInt(cursor.getColumnIndex("owner")));
            relation.setPost(cursor.getInt(cursor.getColumnIndex("post")));
            relation.setFollow(cursor.getInt(cursor.getColumnIndex("follow")));
        }
        cursor.close();
        return relation;
    }

    /**
     * Returns an empty list, not null, when no relation row has the given bid.
     */
    public List<Relation> listByBid(String bid) {
        List<Relation> relationList = new ArrayList<>();
        Cursor cursor = SQLTemplate.rawQuery("select * from relation where bid = ?", new String[]{bid});
        while (cursor.moveToNext()) {
            Relation relation = new Relation();
            relation.setId(cursor.getString(cursor.getColumnIndex("id")));
            relation.setUid(cursor.getString(cursor.getColumnIndex("uid")));
            relation.setUsername(cursor.getString(cursor.getColumnIndex("name")));
            relation.setBid(cursor.getString(cursor.getColumnIndex("bid")));
            relation.setRole(cursor.getString(cursor.getColumnIndex("role")));
            relation.setOwner(cursor.getInt(cursor.getColumnIndex("owner")));
            relation.setPost(cursor.getInt(cursor.getColumnIndex("post")));
            relation.setFollow(cursor.getInt(cursor.getColumnIndex("follow")));
            relationList.add(relation);
        }
        cursor.close();
        return relationList;
    }

    /**
     * Writes all eight columns in one insert, in the same order as the column list.
     */
    public void save(Relation relation) {
        SQLTemplate.execSQL("insert into relation(id,uid,name,bid,role,owner,post,follow) values(?,?,?,?,?,?,?,?)",new Object[]{relation.getId(),relation.getUid(),relation.getUsername(),relation.getBid(),relation.getRole(),relation.getOwner(),relation.getPost(),relation.getFollow()});
    }

    /**
     * Changes only the name column of the row with this id.
     */
    public void update(String id, String username, int sex, String birthday) {
        SQLTemplate.execSQL("update relation set name = ? where id = ?",new Object[]{username,id});
    }

    /**
     * Removes only this relation row; the baby row that its bid refers to is left untouched.
     */
    public void delete(String id) {
        SQLTemplate.execSQL("delete from relation where id = ?",new String[]{id});
    }

}
