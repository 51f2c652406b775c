/*
 * Creates one UserInfosDao and one ResourceDao for a single SQLite database and registers each
 * under its entity class, so the greenDAO base session can route entity operations to the matching
 * DAO.
 */
package com.quavitor.findtranslator.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
 */
public class DaoSession extends AbstractDaoSession {

  private final DaoConfig userInfosDaoConfig;
  private final DaoConfig resourceDaoConfig;

  private final UserInfosDao userInfosDao;
  private final ResourceDao resourceDao;

  public DaoSession(SQLiteDatabase db, IdentityScopeType type,
      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
    super(db);

    // The config is cloned so this session gets its own identity scope of the given type instead
    // of sharing the template's.
    userInfosDaoConfig = daoConfigMap.get(UserInfosDao.class).clone();
    userInfosDaoConfig.initIdentityScope(type);

    resourceDaoConfig = daoConfigMap.get(ResourceDao.class).clone();
    resourceDaoConfig.initIdentityScope(type);

    userInfosDao = new UserInfosDao(userInfosDaoConfig, this);
    resourceDao = new ResourceDao(resourceDaoConfig, this);

    registerDao(UserInfos.class, userInfosDao);
    registerDao(Resource.class, resourceDao);
  }

  /**
   * Empties both identity caches so later loads build fresh objects from the database instead of
   * returning cached instances.
   */
  public void clear() {
    userInfosDaoConfig.getIdentityScope().clear();
    resourceDaoConfig.getIdentityScope().clear();
  }

  public UserInfosDao getUserInfosDao() {
    return userInfosDao;
  }

  public ResourceDao getResourceDao() {
    return resourceDao;
  }

}
