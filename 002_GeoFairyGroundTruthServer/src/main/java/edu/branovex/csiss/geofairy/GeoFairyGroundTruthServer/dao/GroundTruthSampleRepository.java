/*
 * Spring Data repository for ground truth samples keyed by String id, adding a per-project lookup
 * and a native statement that changes a column type.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.GroundTruthSample;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface GroundTruthSampleRepository extends CrudRepository<GroundTruthSample, String> {

	List<GroundTruthSample> findByProjectId(String projectId);

	@Transactional
	@Modifying
	@Query(value = "ALTER TABLE GROUND_TRUTH_SAMPLE ALTER COLUMN OS SET DATA TYPE TEXT;", nativeQuery = true)
	public void setOSColumnTypeToClob();

}
