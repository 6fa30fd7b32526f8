package org.talnovik.wfdownloader.linksfetcher.fetch.grammar;

/**
 * The listener LinkFetchBuilder extends: the empty listener ANTLR generates for the grammar.
 */
public class BaseGrammarListener extends GrammarBaseListener {
}
