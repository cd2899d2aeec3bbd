package com.eldanix.cards;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/** The card catalog. */
public interface CardCatalogRepository extends JpaRepository<CardCatalogItem, String> {
  /** All catalog items in knock order. */
  List<CardCatalogItem> findAllByOrderByKnockOrderAsc();
}
