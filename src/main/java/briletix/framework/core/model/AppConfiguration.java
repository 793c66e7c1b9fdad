/*
 * Loads the application configuration once from the classpath JSON resource "META-INF/app.config"
 * with Jackson, ignoring unknown properties. Any read or parse failure falls back to an instance
 * holding only the field defaults. In debug mode the file is read again on every call. Getters for
 * the nested sections create an empty section on first access, so callers such as
 * RepositorySettingsService can chain calls like getApp().getGuid() without null checks. Several
 * string setters ignore null, and the CORS getters substitute "*".
 */
package briletix.framework.core.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import briletix.framework.core.AppConfigUtil;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;

public class AppConfiguration {

	/**
	 * Public and unsynchronized, so concurrent first calls may each parse the file, and the last
	 * assignment wins.
	 */
	public static AppConfiguration INSTANCE;

	public static AppConfiguration getInstance() {
		// With IS_DEBUG set, every call re-reads the file, so edits show up without a restart but
		// each call pays the parsing cost.
		if (INSTANCE == null || AppConfigUtil.IS_DEBUG) {
			ClassLoader classLoader = BriletixSettings.class.getClassLoader();
			ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			// A missing resource yields a null stream; Jackson then throws, and the catch below
			// supplies defaults.
			try (InputStream stream = classLoader.getResourceAsStream("META-INF/app.config")) {
				INSTANCE = objectMapper.readValue(stream, AppConfiguration.class);
			} catch (Exception e) {
				// The exception is swallowed, so a malformed file is indistinguishable from an
				// absent one except by the defaults it leaves.
				INSTANCE = new AppConfiguration();
			}
		}

		return INSTANCE;
	}

	private App app;
	private Odata odata;
	private OpenApi openApi;
	private Security security;
	private Auth auth;
	private Email email;
	/**
	 * Defaults stay in place when the JSON omits a key, because Jackson only calls setters for
	 * keys it finds.
	 */
	private boolean fixedTimeZone = true;
	private String timeZone = "UTC";
	private Boolean showStackTrace = true;
	private String xFrameOptions = "SameOrigin";
	private String cors = "*";
	private String corsMethods = "*";
	private String corsHeaders = "*";
	private String projectName;
	private Integer timeZoneOffset = 0;
	private Collection<HttpHeader> extraHeaders = new LinkedList<>();
	private String flushMode = "AUTO";
	private Map<String, String> libraryConfiguration = new HashMap<>();
	private ThemeConfigurationModel themeConfiguration = new ThemeConfigurationModel();
	/**
	 * Defaults to 365 when the configuration does not set it.
	 */
	private Integer saveAuditLog = 365;

	/**
	 * The created section is stored in the field, so later calls and edits share one object.
	 */
	public App getApp() {
		if (app == null) {
			app = new App();
		}
		return app;
	}

	public void setApp(App app) {
		this.app = app;
	}

	public Odata getOdata() {
		if (odata == null) {
			odata = new Odata();
		}
		return odata;
	}

	public void setOdata(Odata odata) {
		this.odata = odata;
	}

	public OpenApi getOpenApi() {
		if (openApi == null) {
			openApi = new OpenApi();
		}
		return openApi;
	}

	public void setOpenApi(OpenApi openApi) {
		this.openApi = openApi;
	}
	
	public Security getSecurity() {
		if (security == null) {
			security = new Security();
		}
		return security;
	}
	
	public void setSecurity(Security security) {
		this.security = security;
	}
	
	public Auth getAuth() {
		if (auth == null) {
			auth = new Auth();
		}
		return auth;
	}
	
	public void setAuth(Auth auth) {
		this.auth = auth;
	}
	
	public Email getEmail() {
		if (email == null) {
			email = new Email();
		}
		return email;
	}
	
	public void setEmail(Email email) {
		this.email = email;
	}

	public boolean isFixedTimeZone() {
		return fixedTimeZone;
	}

	public void setFixedTimeZone(boolean fixedTimeZone) {
		this.fixedTimeZone = fixedTimeZone;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		// A JSON null keeps the "UTC" default instead of clearing it.
		if(timeZone != null )
			this.timeZone = timeZone;
	}
	
	public String getXFrameOptions() {
		return xFrameOptions;
	}
	
	public void setXFrameOptions(String xFrameOptions) {
		if(xFrameOptions != null )
			this.xFrameOptions = xFrameOptions;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		if (projectName != null) {
			this.projectName = projectName;
		}
	}

	public String getFlushMode() {
		return flushMode;
	}

	public void setFlushMode(String flushMode) {
		this.flushMode = flushMode;
	}

	public Collection<HttpHeader> getExtraHeaders() {
		return extraHeaders;
	}

	public void setExtraHeaders(Collection<HttpHeader> extraHeaders) {
		this.extraHeaders = extraHeaders;
	}

	public Boolean getShowStackTrace() {
		// An explicit null from the JSON reads as true.
		return showStackTrace == null ? true : showStackTrace.booleanValue();
	}

	public void setShowStackTrace(Boolean showStackTrace) {
		this.showStackTrace = showStackTrace;
	}

	public String getCors() {
		// A null set through setCors reads back as "*", matching the default.
		return cors == null ? "*" : cors;
	}

	public void setCors(String cors) {
		this.cors = cors;
	}

	public String getCorsMethods() {
		return corsMethods == null ? "*" : corsMethods;
	}

	public void setCorsMethods(String corsMethods) {
		this.corsMethods = corsMethods;
	}

	public String getCorsHeaders() {
		return corsHeaders == null ? "*" : corsHeaders;
	}

	public void setCorsHeaders(String corsHeaders) {
		this.corsHeaders = corsHeaders;
	}

	public Integer getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public void setTimeZoneOffset(Integer timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	public Map<String, String> getLibraryConfiguration() {
		return libraryConfiguration;
	}

	public void setLibraryConfiguration(Map<String, String> libraryConfiguration) {
		this.libraryConfiguration = libraryConfiguration;
	}

	public ThemeConfigurationModel getThemeConfiguration() {
		// When the field is null, a new model is returned on each call without being stored, so
		// changes made to it are lost.
		return Optional.ofNullable(themeConfiguration).orElse(new ThemeConfigurationModel());
	}

	/**
	 * Returns this, which allows chained calls.
	 */
	public AppConfiguration setThemeConfiguration(ThemeConfigurationModel themeConfiguration) {
		this.themeConfiguration = themeConfiguration;
		return this;
	}

	public Integer getSaveAuditLog() {
		return saveAuditLog;
	}

	public void setSaveAuditLog(Integer saveAuditLog) {
		this.saveAuditLog = saveAuditLog;
	}
}
