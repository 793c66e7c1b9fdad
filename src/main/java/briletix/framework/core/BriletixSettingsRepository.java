/*
 * Spring Data repository for BriletixSettings with String ids. The derived finder requires both
 * applicationId and name to match, and it yields empty when no row matches.
 */
package briletix.framework.core;

import briletix.framework.core.model.BriletixSettings;

import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.repository.CrudRepository;

/**
 * Only created when briletix.framework.settings.useDatabase is set.
 */
@ConditionalOnProperty("briletix.framework.settings.useDatabase")
public interface BriletixSettingsRepository extends CrudRepository<BriletixSettings, String> {

  Optional<BriletixSettings> findByApplicationIdAndName(String applicationId, String name);

}
