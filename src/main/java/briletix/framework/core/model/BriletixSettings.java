/*
 * JPA entity for one row of BRILETIX_SETTINGS: an application id, a name, and a value that may be
 * stored encrypted. The value and its secure flag share one SecureValue attribute, which
 * EclipseLink maps to two columns through custom transformers. On read, Reader combines the SECURE
 * and VALUE columns and decrypts when the flag is set; on write, Writer produces each column and
 * encrypts non-empty secure values. Both look up BriletixSettingsService from the Spring context
 * for the key and salt, so the context must be running whenever rows are loaded or saved. Builder
 * puts id, application, name, flag and value together.
 */
package briletix.framework.core.model;

import briletix.framework.core.BriletixConfiguration;
import briletix.framework.core.BriletixSettingsService;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.eclipse.persistence.annotations.ReadTransformer;
import org.eclipse.persistence.annotations.WriteTransformer;
import org.eclipse.persistence.annotations.WriteTransformers;
import org.eclipse.persistence.mappings.transformers.AttributeTransformerAdapter;
import org.eclipse.persistence.mappings.transformers.FieldTransformerAdapter;
import org.eclipse.persistence.sessions.DataRecord;
import org.eclipse.persistence.sessions.Session;
import org.springframework.security.crypto.encrypt.Encryptors;

@Entity
@Table(name = "BRILETIX_SETTINGS")
public class BriletixSettings {

  /**
   * These column names are shared by the annotations and both transformers, so they must stay in
   * step.
   */
  private static final String FIELD_VALUE = "VALUE";
  private static final String FIELD_SECURE = "SECURE";

  @Id
  @Column(name = "ID")
  private String id;

  @Column(name = "APPLICATION_ID")
  private String applicationId;

  @Column(name = "NAME")
  private String name;

  /**
   * A single attribute is read from two columns and written to two columns.
   */
  @ReadTransformer(
          transformerClass = Reader.class
  )
  @WriteTransformers({
          @WriteTransformer(
                  column = @Column(name = FIELD_SECURE),
                  transformerClass = Writer.class
          ),
          @WriteTransformer(
                  column = @Column(name = FIELD_VALUE),
                  transformerClass = Writer.class
          )
  })
  private SecureValue secureValue = new SecureValue();

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return secureValue.getValue();
  }

  public void setValue(String value) {
    this.secureValue.setValue(value);
  }

  public Boolean getSecure() {
    return secureValue.getSecure();
  }

  public void setSecure(Boolean secure) {
    this.secureValue.setSecure(secure);
  }

  public static final class Reader extends AttributeTransformerAdapter {

    @Override
    public Object buildAttributeValue(DataRecord row, Object value, Session session) {
      // A null SECURE column counts as false; a Boolean TRUE becomes "true" and then true.
      boolean secure = BooleanUtils.toBoolean(ObjectUtils.firstNonNull(row.get(FIELD_SECURE), false).toString());
      String decryptedValue = null;

      Object storedValue = row.get(FIELD_VALUE);

      // A null column stays null even when secure is set, so nothing is decrypted.
      if (storedValue == null) {
        decryptedValue = null;

      } else if (secure) {
        // The service bean is fetched on each read, which ties loading to the Spring context.
        BriletixSettingsService settingsService = BriletixConfiguration.getBean(BriletixSettingsService.class);
        // The same key and salt must be produced as at write time; if the security token or the
        // application id has changed since, decryption fails.
        decryptedValue = Encryptors.text(settingsService.getEncryptionKey(), settingsService.getEncryptionSalt()).decrypt(storedValue.toString());

      } else {
        decryptedValue = storedValue.toString();
      }

      return SecureValue.newBuilder()
              .setSecure(secure)
              .setValue(decryptedValue).build();
    }
  }

  public static final class Writer extends FieldTransformerAdapter {

    @Override
    public Object buildFieldValue(Object object, String fieldName, Session session) {
      BriletixSettings settings = (BriletixSettings) object;

      Boolean secure = settings.getSecure();
      String value = settings.getValue();

      switch (fieldName) {
        case FIELD_VALUE: {
          BriletixSettingsService settingsService = BriletixConfiguration.getBean(BriletixSettingsService.class);

          // Plain values and empty secure strings are written unchanged; only a non-empty value
          // with the secure flag set to true is encrypted.
          return BooleanUtils.isTrue(secure) && StringUtils.isNotEmpty(value) ?
                  Encryptors.text(settingsService.getEncryptionKey(), settingsService.getEncryptionSalt()).encrypt(value) : value;
        }
        case FIELD_SECURE:
          // A null flag is written as false.
          return BooleanUtils.isTrue(secure);
        default:
          // Any other column name is handed back to the adapter's default.
          return super.buildFieldValue(object, fieldName, session);
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BriletixSettings settings = (BriletixSettings) o;

    // secureValue is compared as well, so two rows are only equal if their values and flags also
    // match.
    return new EqualsBuilder()
            .append(id, settings.id)
            .append(applicationId, settings.applicationId)
            .append(name, settings.name)
            .append(secureValue, settings.secureValue)
            .isEquals();
  }

  @Override
  public int hashCode() {
    // 17 and 37 are the seed and multiplier of the builder, and both must be odd.
    return new HashCodeBuilder(17, 37)
            .append(id)
            .append(applicationId)
            .append(name)
            .append(secureValue)
            .toHashCode();
  }

  public static final class Builder {
    private String id;
    private String applicationId;
    private String name;
    private Boolean secure;
    private String value;

    private Builder() {
    }

    public Builder setId(String id) {
      this.id = id;
      return this;
    }

    public Builder setApplicationId(String applicationId) {
      this.applicationId = applicationId;
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setSecure(Boolean secure) {
      this.secure = secure;
      return this;
    }

    public Builder setValue(String value) {
      this.value = value;
      return this;
    }

    public BriletixSettings build() {
      BriletixSettings briletixSettings = new BriletixSettings();
      briletixSettings.setId(id);
      briletixSettings.setApplicationId(applicationId);
      briletixSettings.setName(name);
      // These calls write into the new entity's holder directly; a secure flag that was never set
      // stays null and is later written as false.
      briletixSettings.secureValue.setSecure(secure);
      briletixSettings.secureValue.setValue(value);
      return briletixSettings;
    }
  }
}
