/*
 * Spring Data repository for projects keyed by String id; each query is derived from its method
 * name, so findByIsConfidentialFalse returns just the projects whose isConfidential is false.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.Project;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectRepository extends CrudRepository<Project, String> {

  Optional<Project> findByName(String name);

  List<Project> findByIsConfidentialFalse();

  List<Project> findByCreatedBy(User createdBy);

  List<Project> findByUsers(User user);

}
