package ru.solnorix.vdv.storage.database;

import app.storage.message.MessageDao;
import app.storage.message.VisitorDao;

import androidx.room.RoomDatabase;

/**
 * {@link RoomDatabase} subclass that gives access to {@link MessageDao}
 * and {@link VisitorDao}
 */
public abstract class Database extends RoomDatabase {
    /**
     * Returns the message DAO.
     *
     * @return {@link MessageDao}
     */
    public abstract MessageDao messageDao();

    /**
     * Returns the visitor DAO.
     *
     * @return {@link VisitorDao}
     */
    public abstract VisitorDao visitorDao();
}
