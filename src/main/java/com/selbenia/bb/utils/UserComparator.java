package com.selbenia.bb.utils;

import com.selbenia.bb.model.User;

import java.util.Comparator;

public class UserComparator implements Comparator<User>
{
    /**
     * Character ascending, then username descending. Returns 0 for equal character and username.
     * Example: same character, usernames "x" and "y" gives 1, so "y" sorts first.
     */
    public int compare(User o1,User o2)
    {
        int flag=-1;
        if(o1.getCharacter().compareTo(o2.getCharacter())>=0){
            if(o1.getCharacter().compareTo(o2.getCharacter())==0){
                if(o1.getUsername().compareTo(o2.getUsername())<0){
                    flag = 1;
                }else if(o1.getUsername().compareTo(o2.getUsername())==0){
                    flag = 0;
                }
            }else{
                flag = 1;
            }
        }
        return flag;
    }
}
