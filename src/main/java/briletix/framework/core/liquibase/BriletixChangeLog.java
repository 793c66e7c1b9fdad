/*
 * Holds one dataModel string, set directly or through its builder; it carries no logic.
 */
package briletix.framework.core.liquibase;

public class BriletixChangeLog {

  public String dataModel;

  public String getDataModel() {
    return dataModel;
  }

  public void setDataModel(String dataModel) {
    this.dataModel = dataModel;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    public String dataModel;

    private Builder() {
    }

    public Builder setDataModel(String dataModel) {
      this.dataModel = dataModel;
      return this;
    }

    /**
     * Each call returns a new instance with the builder's current dataModel.
     */
    public BriletixChangeLog build() {
      BriletixChangeLog liquibaseChangeLog = new BriletixChangeLog();
      liquibaseChangeLog.setDataModel(dataModel);
      return liquibaseChangeLog;
    }
  }
}
