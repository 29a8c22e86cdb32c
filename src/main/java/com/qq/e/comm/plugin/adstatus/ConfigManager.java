/*
 * Singleton that holds the parsed rule configs and the set of package names they name, both
 * rebuilt by refresh from the string AdConfig.getSkaConfig returns. The feature flags are read
 * from AdConfig on every call and are not cached. refresh is synchronized, and the fields are
 * volatile whole-value swaps, so readers such as getConfig see either the old list or the new one.
 */
package com.qq.e.comm.plugin.adstatus;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ConfigManager {
  private static final ConfigManager INSTANCE = new ConfigManager();
  private volatile boolean loaded;
  private volatile List<RuleConfig> configs;
  private volatile Set<String> packageNames;

  private ConfigManager() {
    this.configs = Collections.emptyList();
    this.packageNames = Collections.emptySet();
  }

  public static ConfigManager getInstance() {
    return INSTANCE;
  }

  public int getVersion() {
    return AdConfig.getFlagMask();
  }

  public boolean isEnabled() {
    return AdConfig.isAaeEnabled();
  }

  public boolean isAllowed() {
    return AdConfig.isAaieEnabled();
  }

  public boolean isForceUpdate() {
    return AdConfig.isAatfeEnabled();
  }

  /**
   * There are three outcomes. A null list means parsing failed: the parser codes are reported, the
   * old rules are kept, and the result is true only if they are non-empty. An empty list clears
   * both fields and returns false. A non-empty list replaces the rules and reports code 1 on first
   * load, or code 5 on a later load whose package set differs; new rules over the same packages,
   * for example {a,b} then {b,a}, report nothing.
   */
  public synchronized boolean refresh() {
    String ruleConfig = AdConfig.getSkaConfig();
    ConfigParser.Result result = ConfigParser.parse(ruleConfig);
    List<RuleConfig> newConfigs = result.configs;
    Set<String> newPackages;
    boolean updated;
    if (newConfigs == null) {
      ReportHelper.report(result.eventCode, result.subCode, null);
      return !this.configs.isEmpty();
    } else if (newConfigs.isEmpty()) {
      updated = !this.configs.isEmpty();
      this.configs = Collections.emptyList();
      this.packageNames = Collections.emptySet();
      if (AdConfig.isAaeEnabled()) {
        ReportHelper.report(result.eventCode, result.subCode, null);
      }

      return false;
    } else {
      newPackages = collectPackageNames(result.configs);
      this.configs = result.configs;
      updated = !newPackages.equals(this.packageNames);
      this.packageNames = newPackages;
      if (!this.loaded) {
        this.loaded = true;
        ReportHelper.report(1, 0, null);
      } else if (updated) {
        ReportHelper.report(5, 0, null);
      }

      return true;
    }
  }

  /**
   * Linear scan that returns the first non-null rule with a matching id, or null when there is
   * none or the list is empty.
   */
  public RuleConfig getConfig(int id) {
    for (RuleConfig config : this.configs) {
      if (config != null && config.id == id) {
        return config;
      }
    }

    return null;
  }

  private static Set<String> collectPackageNames(List<RuleConfig> list) {
    // Null rules and null package names are skipped, and duplicate names collapse into one entry.
    Set<String> packages = new HashSet<>(list.size() * 2);
    for (RuleConfig config : list) {
      if (config != null && config.packageName != null) {
        packages.add(config.packageName);
      }
    }

    return packages;
  }
}
