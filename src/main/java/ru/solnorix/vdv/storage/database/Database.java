package ru.solnorix.vdv.storage.database;

import app.storage.message.MessageDao;
import app.storage.message.ServerDao;

import androidx.room.RoomDatabase;

/**
 * {@link RoomDatabase} subclass that gives access to {@link MessageDao}
 * and {@link ServerDao}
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
     * @return {@link ServerDao}
     */
    public abstract ServerDao visitorDao();
}
