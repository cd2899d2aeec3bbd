/*
 * Persists a token row tied to a user, with a type, creation and expiry times and a used flag; it
 * defines no accessors.
 */
package com.eldanix.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

@Entity
@Table(name = "verification_tokens")
public class VerificationToken {
   @Id
   private UUID id= UUID.randomUUID();
   private String token;
   private String type;
   private Date createdAt;
   private Date expiresAt;
   private boolean used;

   /**
    * Many tokens can point to one user through user_id.
    */
   @ManyToOne
    @JoinColumn(name = "user_id")
   private User user;
}
