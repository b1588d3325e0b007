package com.bradania.latex.ui

import com.bradania.family.Catalogue

/**
 * A collection the picker offers: its edition and library, the collection itself, its depth,
 * and how many papers it holds.
 */
class CollectionChoice(
  val edition: String,
  val library: String,
  val collection: Catalogue.Collection,
  val depth: Int,
  val papers: Int,
)
