/*
 * Plain configuration bean for the authentication section of AppConfiguration, filled by Jackson
 * or by hand. Some fields start with defaults, such as type "internal" and sign-up enabled, while
 * the password and lockout limits stay null unless configured. The list of social networks and the
 * application properties map are created on first get and kept, while the template properties map
 * is created by its setter instead. Some setters return this for chaining and the rest return
 * void.
 */
package briletix.framework.core.model;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Auth {
	
	/**
	 * Defaults that apply when the JSON omits these keys.
	 */
	private String type = "internal";
	private String defaultDomain;
	private String hostname;
	private Boolean autoSignUp = true;
	private Boolean socialLogin = false;
	private Boolean mutual = false;
	/**
	 * Stays null until getSocialNetworks creates it.
	 */
	private List<SocialNetwork> socialNetworks;
	private Boolean autoSignUpSocial = false;
	private Map<String, String> applicationProperties;
	private Map<String, String> templateProperties;
	private String groupName;
	private Boolean availableSignup = true;
	/**
	 * These limits have no default, so a null value means the key was absent and callers must
	 * check for null before unboxing.
	 */
	private Integer minPasswordSize;
	private Integer failedAttempts;
	private Integer blockTime;
	private Integer idletime;
	private Boolean onlyStrongPass;
	private Boolean dontAllowRepeatedPass;
	private Integer minUpperCase;
	private Integer minDigit;
  private Integer minSpecial;

  /**
   * The no-argument constructor is needed because the four-argument constructor below would
   * otherwise remove the implicit one that Jackson uses.
   */
  public Auth() {
	}
	
	/**
	 * Only these four fields are set here; the rest keep their declared defaults.
	 */
	public Auth(String type, String defaultDomain, String hostname, Boolean autoSignUp) {
		this.type = type;
		this.defaultDomain = defaultDomain;
		this.hostname = hostname;
		this.autoSignUp = autoSignUp;
	}
	
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getDefaultDomain() {
		return defaultDomain;
	}
	
	public void setDefaultDomain(String defaultDomain) {
		this.defaultDomain = defaultDomain;
	}
	
	public String getHostname() {
		return hostname;
	}
	
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	
	public Boolean getAutoSignUp() {
		return autoSignUp;
	}
	
	public void setAutoSignUp(Boolean autoSignUp) {
		this.autoSignUp = autoSignUp;
	}
	
	public Boolean getSocialLogin() {
		return socialLogin;
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public Auth setSocialLogin(Boolean socialLogin) {
		this.socialLogin = socialLogin;
		return this;
	}

	public Boolean getMutual() {
		return mutual;
	}

	public Auth setMutual(Boolean mutual) {
		this.mutual = mutual;
		return this;
	}

	public List<SocialNetwork> getSocialNetworks() {
		// The new list is stored, so items added through the returned reference persist.
		if (socialNetworks == null)
			socialNetworks = new LinkedList<SocialNetwork>();
		return socialNetworks;
	}
	
	public Auth setSocialNetworks(List<SocialNetwork> socialNetworks) {
		this.socialNetworks = socialNetworks;
		return this;
	}
	
	public Boolean getAutoSignUpSocial() {
		return autoSignUpSocial;
	}
	
	public Auth setAutoSignUpSocial(Boolean autoSignUpSocial) {
		this.autoSignUpSocial = autoSignUpSocial;
		return this;
	}

	public Map<String, String> getApplicationProperties() {
		// Insertion order is kept in a LinkedHashMap, and the map created here is stored in the
		// field.
		if (applicationProperties == null)
			applicationProperties = new LinkedHashMap<>();
		return applicationProperties;
	}

	public Auth setApplicationProperties(Map<String, String> applicationProperties) {
		this.applicationProperties = applicationProperties;
		return this;
	}

	public Map<String, String> getTemplateProperties() {
		// This can return null, but only while setTemplateProperties has never been called.
		return templateProperties;
	}

	public Auth setTemplateProperties(Map<String, String> templateProperties) {
		// A null argument becomes an empty ordered map, so after any set call the getter never
		// returns null.
		if (templateProperties == null)
			templateProperties = new LinkedHashMap<>();
		this.templateProperties = templateProperties;
		return this;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Boolean getAvailableSignup() {
		return availableSignup;
	}

	public void setAvailableSignup(Boolean availableSignup) {
		this.availableSignup = availableSignup;
	}

  public Integer getMinPasswordSize() {
    return minPasswordSize;
  }

  public void setMinPasswordSize(Integer minPasswordSize) {
    this.minPasswordSize = minPasswordSize;
  }

  public Integer getFailedAttempts() {
    return failedAttempts;
  }

  public void setFailedAttempts(Integer failedAttempts) {
    this.failedAttempts = failedAttempts;
  }

  public Integer getBlockTime() {
    return blockTime;
  }

  public void setBlockTime(Integer blockTime) {
    this.blockTime = blockTime;
  }

  public Integer getIdletime() {
    return idletime;
  }

  public void setIdletime(Integer idletime) {
    this.idletime = idletime;
  }

  public Boolean getOnlyStrongPass() {
    return onlyStrongPass;
  }

  public void setOnlyStrongPass(Boolean onlyStrongPass) {
    this.onlyStrongPass = onlyStrongPass;
  }

  public Boolean getDontAllowRepeatedPass() {
    return dontAllowRepeatedPass;
  }

  public void setDontAllowRepeatedPass(Boolean dontAllowRepeatedPass) {
    this.dontAllowRepeatedPass = dontAllowRepeatedPass;
  }

  public Integer getMinUpperCase() {
    return minUpperCase;
  }

  public void setMinUpperCase(Integer minUpperCase) {
    this.minUpperCase = minUpperCase;
  }

  public Integer getMinDigit() {
    return minDigit;
  }

  public void setMinDigit(Integer minDigit) {
    this.minDigit = minDigit;
  }

  public Integer getMinSpecial() {
    return minSpecial;
  }

  public void setMinSpecial(Integer minSpecial) {
    this.minSpecial = minSpecial;
  }
}
