package app.data.settings;

import java.util.List;

/**
 * Profiles are picked by a plain int argument. The interface fixes no range for it, so each
 * implementation decides what an out-of-range value does.
 */
public interface ProfileManager {

  public List<app.data.settings.ServerProfile> getProfiles();

  public void clearProfiles();

  public void setActiveProfile(final int p0);

  public void moveProfile(final int p0, final int p1);

  public void connect();

  public void pingProfile(final int p0);

  public void addProfile(final app.data.settings.ServerProfile p0);

  public void installCertificate(final byte[] p0, final java.lang.String p1);

  public void removeProfile(final int p0);

  public void deleteProfile(final int p0);

  public void selectProfile(final int p0);

  public kotlin.Pair<java.lang.Boolean, java.lang.Boolean> checkProfile(final int p0);
}
