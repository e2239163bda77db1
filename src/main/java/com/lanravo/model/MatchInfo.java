/*
 * Builds a fixed summary of a match by combining its tournament's description, fees, name and
 * flags with the match id and the match's players, plus a difficulty value from the global match
 * rules. All values are copied once in the constructor and exposed through getters.
 */
package com.lanravo.model;

import com.lanravo.Lanravo;
import com.lanravo.LanravoPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MatchInfo
{
  public static final String LANRAVO_DIFFICULTY = "lanravo_difficulty";
  private final String matchDescription;
  private final float entryCash;
  private final int entryPoints;

  private final String id;
  private final String templateId;
  private final String name;
  private final boolean isCash;
  private final boolean isSynchronous;
  private final String lanravoDifficulty;

  private final List<LanravoPlayer> players;

  public MatchInfo(Tournament tournament, Match match){
    this.matchDescription = tournament.getDescription();
    this.entryCash = tournament.getCashFee();
    this.entryPoints = tournament.getZFee();

    this.id = match.getId();
    // The template id is the tournament's id, while id above is the match's own.
    this.templateId = tournament.getId();
    this.name = tournament.getName();
    this.isCash = tournament.isCash();
    this.isSynchronous = tournament.isSynchronous();
    // Looked up under the lanravo_difficulty key in the map Lanravo.getMatchRules returns; the
    // value reflects that map at construction time, not later changes.
    this.lanravoDifficulty = Lanravo.getMatchRules().get(LANRAVO_DIFFICULTY);

    // Each player is wrapped and sorted in LanravoPlayer's natural order; the match's player list
    // must be non-null.
    this.players = getSKZPlayerArray(match);
  }


  //Private Methods

  private List<LanravoPlayer> getSKZPlayerArray(Match match) {
    List<LanravoPlayer> players = new ArrayList<>();
    for (Player player : match.getPlayers()) {
      LanravoPlayer lanravoPlayer = new LanravoPlayer(player);
      players.add(lanravoPlayer);
    }
    Collections.sort(players);
    return players;
  }


  //Getters


  public String getMatchDescription() {
    return matchDescription;
  }

  public float getEntryCash() {
    return entryCash;
  }

  public int getEntryPoints() {
    return entryPoints;
  }

  public String getId() {
    return id;
  }

  public String getTemplateId() {
    return templateId;
  }

  public String getName() {
    return name;
  }

  public boolean isCash() {
    return isCash;
  }

  public boolean isSynchronous() {
    return isSynchronous;
  }

  public String getLanravoDifficulty() {
    return lanravoDifficulty;
  }

  /**
   * Returns the stored list itself, so callers share it and can change its sorted order.
   */
  public List<LanravoPlayer> getPlayers() {
    return players;
  }

}
