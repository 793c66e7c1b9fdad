package briletix.framework.core;

import briletix.framework.core.model.BriletixMetadata;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * JPA repository for BriletixMetadata with String identifiers.
 */
public interface BriletixMetadataRepository extends JpaRepository<BriletixMetadata, String> {}
