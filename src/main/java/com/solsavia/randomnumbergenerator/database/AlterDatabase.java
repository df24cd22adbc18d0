/*
 * Declares only a TAG constant set to the class's simple name.
 */
package com.solsavia.randomnumbergenerator.database;

public class AlterDatabase {

    public static final String TAG = AlterDatabase.class.getSimpleName();

}
