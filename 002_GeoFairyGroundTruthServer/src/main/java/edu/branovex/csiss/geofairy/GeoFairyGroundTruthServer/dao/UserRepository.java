/*
 * Spring Data JPA repository for users keyed by Integer id, with name-derived lookups by email, by
 * id plus email, and by password reset token, each giving an empty Optional when nothing matches.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, Integer> {

  Optional<User> findByEmail(String email);

  void deleteByEmail(String email);

  Optional<User> findByIdAndEmail(Integer id, String email);

  Optional<User> findByPasswordResetToken(String token);

}
