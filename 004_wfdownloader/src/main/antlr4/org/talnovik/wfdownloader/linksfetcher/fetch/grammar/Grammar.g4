/*
 * The link-fetch language of the site scripts (SiteCommandMap, VimeoExtractor). LinkFetchBuilder
 * walks the tree of fetchDirective; the getXxx accessors it calls come from GrammarRuleContext.
 */
grammar Grammar;

options { contextSuperClass = GrammarRuleContext; }

// ---------------------------------------------------------------- script
fetchDirective : siteHeader? statement (';' alternative statement)* ';'? (connectionProps ';'?)? EOF ;

siteHeader : AT_DIRECTIVE '[' (id | urls | params)* ']' ;
id         : AT_ID ':' idValue ;
idValue    : STRING | name ;
urls       : AT_SITE ':' urlValue (','? urlValue)* ;
urlValue   : URL | STRING ;
params     : AT_PARAMS ':' '{' param* '}' ;
param      : paramName paramValues? ;
paramName  : name ;
paramValues: '(' paramValue ('|' paramValue)* ')' ;
paramValue : STRING ;

alternative     : AND | OR ;
elseAlternative : ELSE | ALSO | AND | OR ;

statement  : namespace? label? clause (elseAlternative clause)* ;
namespace  : AT_NAMESPACE ':' STRING ;
label      : AT_LABEL ':'? '[' labelId? ','? labelName (',' labelParam)? ']' ;
labelId    : ID_KW '=' NUMBER ;
labelName  : LABEL '=' STRING ;
labelParam : URLREGEX '=' REGEX ;

clause     : headers? within? (GOTO gotoTarget)? delay? action optionClause* directive? expandInner? ;
headers    : ON '(' headerEntry (',' headerEntry)* ')' ;
headerEntry: ID (':' | '=') STRING ;
within     : OPEN PAGE connectionId ;
connectionId : USING CONNECTION_PROPS_ID NUMBER ;
gotoTarget : fetchSelector (',' fetchSelector)* | staticValue ;
staticValue: ID ;
delay      : WAIT EACH? NUMBER UNIT ;
action     : FETCH fetchSpec | gotoForm | httpRequest ;

directive  : '{' (viaLabel | clause (elseAlternative clause)*) '}' ;
viaLabel   : VIA LABELID NUMBER ;

expandInner  : expandOption (','? expandOption)* ;
expandOption : KEEP_REFERRALS | CLOUDFLARE | EXPAND_INNER ;

// ---------------------------------------------------------------- fetch
fetchSpec  : (fromEnd | fromStart | range | firstOnly | skip)? (fetchClause | outputName | defaultOutput | jsonOutput)? ;
fromEnd    : LAST NUMBER ;
fromStart  : FIRST NUMBER ;
range      : FROM NUMBER NEXT NUMBER ;
firstOnly  : ALL ;
skip       : FIRST? NUMBER YIELDING ;

fetchClause       : LINKS | attributeSelector | ATTR | FIELD (',' FIELD)* | '(' FIELD (',' FIELD)* ')' ;
attributeSelector : (TEXTLINKS | JSOBFUSCATEDLINKS | COMMENTLINKS | CDATALINKS) (IN PATTERN attrValue)? ;
attrValue         : REGEX ;

outputName : VIA CUSTOMHANDLER STRING withProperties? ;
withProperties : WITH '[' property (',' property)* ']' ;
property   : STRING '=' STRING ;

defaultOutput : REWRITE URL_KW fileSuffix AS urlPart+ ;
fileSuffix : REGEX ;
urlPart    : URL_SCHEME | SCHEME_SEP | SLASH | HOST | PORT | PATH | QUERY | STRING | GROUP ;

jsonOutput     : JSONLINKS AT collection ;
collection     : '(' collectionItem ('->' itemField)* ')' ;
collectionItem : absolute? dataName jsonSelector? ;
dataName       : DATA ;
itemField      : absolute? itemFieldName jsonSelector? ;
itemFieldName  : name | STRING | REGEX ;
jsonSelector   : ANY_INDEX | '[' (ALL | singleIndex | indexRange | discrete) ']' ;
absolute       : ABS | ABSOLUTE ;

// ---------------------------------------------------------------- options
optionClause : direct | indirect | programmatic | connectionId | regexFilter | customName | customSubfolder | linkFetch ;
direct       : DIRECTLY ;
indirect     : INDIRECTLY ;
programmatic : PROGRAMMATICALLY ;
regexFilter  : removeMode (LINKS | ANY | THOSE)? MATCHING REGEX ;
removeMode   : ONLY | REMOVE ;

customName      : CUSTOMNAME customValue extClause? ;
customSubfolder : CUSTOMSUBFOLDER customValue ;
customValue     : (VALUE '=')? (PAGETITLE | STRING | regexExpr | JSVAR | customRef) ;
customRef       : HTMLVAL plainSelector (ATTR | TEXTVAL | FIELD | STRING | regexExpr) ;
plainSelector   : fetchSelector ;
regexExpr       : NUMBER ':' REGEX ;
extClause       : WORKOUT EXTENSION | EXTENSION extOption ;
extOption       : WORKOUT | FROMURL | STRING | CONTENTTYPE | NONE ;

linkFetch         : NEXTPAGE (linkFetchSelector | linkFetchUrl) FOLLOW_NEXT_PAGES? ;
linkFetchSelector : LOCATION fetchSelector (',' fetchSelector)* FIELD? RELATIVE? ;
linkFetchUrl      : VIA CUSTOMHANDLER STRING withProperties? ;

// ---------------------------------------------------------------- forms and web api
gotoForm   : SUBMIT HTMLFORM formName? formSubmit? (WITH '[' formParam (',' formParam)* ']')? ;
formName   : TO STRING ;
formSubmit : VIA targetValue ;
targetValue  : ID quotedTarget? ;
quotedTarget : STRING ;
formParam  : ALL | INPUT | customParam ;
customParam: STRING '=' formParamValue ;
formParamValue : STRING | regexExpr | customRef ;

httpRequest : MAKE API CALL TO urlName (WITH PARAMETERS? '[' webApiParam (',' webApiParam)* ']')? methodOpt? ;
urlName     : STRING ;
methodOpt   : VIA targetValue ;
webApiParam : STRING '=' webApiValue ;
webApiValue : STRING | JSVAR | regexExpr | customRef ;

// ---------------------------------------------------------------- html selectors
fetchSelector   : '[' selectorFlag? elementSelector ('->' elementSelector)* ']' | selectorValue ;
selectorValue   : STRING ;
selectorFlag    : ABS | ABSOLUTE ;
elementSelector : (ABS | ABSOLUTE)? elementIndexSpec ':' '<' name attribute* '>' ;
elementIndexSpec: ALL | singleIndex | indexRange | discrete ;
singleIndex     : NUMBER ;
indexRange      : NUMBER '-' NUMBER ;
discrete        : NUMBER (',' NUMBER)+ ;
attribute       : attributeName '=' attributeValue ;
attributeName   : name | SPECIAL_ATTR ;
attributeValue  : STRING | REGEX ;

// ---------------------------------------------------------------- connection properties
connectionProps    : AT_PROPS '[' connectionProperty* ']' ;
connectionProperty : PROPS_ID ':'? NUMBER '(' propertyOption* ')' ;
propertyOption     : requestMethod | headerOption | option | hotlinkProtected | authFlag | cookieFlag ;
requestMethod      : AT_REQUEST_METHOD ':' ID ;
headerOption       : AT_HEADER_FIELD ':' optionKey '=' optionValue ;
option             : AT_POST_FIELD ':' optionKey '=' optionValue ;
optionKey          : STRING ;
optionValue        : STRING | RUNTIME_VAR ;
hotlinkProtected   : AT_HOTLINK_AWARE ;
authFlag           : AT_COOKIES (':' (TRUE | FALSE))? ;
cookieFlag         : AT_IGNORE_ERRORS ;

// words that are keywords elsewhere may name tags, attributes, params and json fields
name : ID | FIELD | ID_KW | LABEL | VALUE | URL_KW | TO | AT | IN | ON | FROM | NEXT | FIRST | LAST | PAGE | OPEN
     | WITH | API | CALL | MAKE | LOCATION | PATTERN | MATCHING | ONLY | REMOVE | ANY | THOSE | LINKS | NONE | AS ;

// ---------------------------------------------------------------- tokens
AT_DIRECTIVE : '@directive' ;
AT_ID        : '@id' ;
AT_SITE      : '@site' ;
AT_PARAMS    : '@params' ;
AT_NAMESPACE : '@namespace' ;
AT_LABEL     : '@label' ;
AT_PROPS     : '@props' ;
AT_REQUEST_METHOD : '@requestMethod' ;
AT_HEADER_FIELD   : '@headerField' ;
AT_POST_FIELD     : '@postField' ;
AT_HOTLINK_AWARE  : '@hotlinkAware' ;
AT_COOKIES        : '@cookies' ;
AT_IGNORE_ERRORS  : '@ignoreErrors' ;
PROPS_ID     : '#id' ;

AND : 'and' ; OR : 'or' ; ELSE : 'else' ; ALSO : 'also' ;
ID_KW : 'id' ; LABEL : 'label' ; URLREGEX : 'urlregex' ;
GOTO : 'goto' ; FETCH : 'fetch' ; ON : 'on' ; OPEN : 'open' ; PAGE : 'page' ; USING : 'using' ;
CONNECTION_PROPS_ID : 'connectionPropsId' | 'connectionPropsID' | 'connection_props_id' ;
WAIT : 'wait' ; EACH : 'each' ;
UNIT : 'seconds' | 'second' | 'secs' | 'sec' | 'minutes' | 'minute' | 'mins' | 'min' | 'hours' | 'hour' | 'hrs' ;
VIA : 'via' ; LABELID : 'labelid' ;
KEEP_REFERRALS : 'keepLinksReferralHistory' ; CLOUDFLARE : 'cloudflareProtected' ;
EXPAND_INNER : 'elevateInnerGrammars' | 'expandInnerGrammars' ;
LAST : 'last' ; FIRST : 'first' ; FROM : 'from' ; NEXT : 'next' ; ALL : 'all' ; YIELDING : 'yielding' ;
LINKS : 'links' ; TEXTLINKS : 'textlinks' ; JSOBFUSCATEDLINKS : 'jsobfuscatedlinks' ;
COMMENTLINKS : 'commentlinks' ; CDATALINKS : 'cdatalinks' ; IN : 'in' ; PATTERN : 'pattern' ;
CUSTOMHANDLER : 'customhandler' ; WITH : 'with' ;
REWRITE : 'rewrite' ; URL_KW : 'url' ; AS : 'as' ;
JSONLINKS : 'jsonlinks' ; AT : 'at' ; ABS : 'abs' ; ABSOLUTE : 'absolute' ;
DIRECTLY : 'directly' ; INDIRECTLY : 'indirectly' ; PROGRAMMATICALLY : 'programmatically' ;
ONLY : 'only' ; REMOVE : 'remove' ; ANY : 'any' ; THOSE : 'those' ; MATCHING : 'matching' ;
CUSTOMNAME : 'customname' ; CUSTOMSUBFOLDER : 'customsubfolder' ; VALUE : 'value' ; PAGETITLE : 'pagetitle' ;
WORKOUT : 'workout' ; EXTENSION : 'extension' ; FROMURL : 'fromurl' ; CONTENTTYPE : 'contenttype' ; NONE : 'none' ;
NEXTPAGE : 'nextpage' ; LOCATION : 'location' ; RELATIVE : 'relative' ;
FOLLOW_NEXT_PAGES : 'followNextPagesOfNextPages' ;
SUBMIT : 'submit' ; HTMLFORM : 'htmlform' ; TO : 'to' ;
MAKE : 'make' ; API : 'api' ; CALL : 'call' ; PARAMETERS : 'parameters' ;
TRUE : 'true' ; FALSE : 'false' ;

URL_SCHEME : '$scheme' ; HOST : '$host' ; PORT : '$port' ; PATH : '$path' ; QUERY : '$query' ;
DATA : '$data' ; HTMLVAL : '$htmlval:' ;
SPECIAL_ATTR : '$text' | '$html' ;
JSVAR : '$jsvar:' ( '"' ( '\\' . | ~["\\\r\n] )* '"' | '\'' ( '\\' . | ~['\\\r\n] )* '\'' ) ;
RUNTIME_VAR : '${' ~[}\r\n]* '}' ;
GROUP : '$' [0-9]+ ;
INPUT : '$' ( [a-zA-Z_] ( [a-zA-Z0-9_] | '-' [a-zA-Z0-9_] )* | '"' ~["\r\n]* '"' ) ;
SCHEME_SEP : '://' ;
SLASH : '/' ;
ANY_INDEX : '[' [ \t]* ']' ;

ATTR    : '.attribute_' [a-zA-Z0-9_] ( [a-zA-Z0-9_:] | '-' [a-zA-Z0-9_] )* ;
TEXTVAL : '.textval' ;
URL     : [a-zA-Z]+ '://' ~[ \t\r\n'"\]]+ ;
STRING  : '"' ( '\\' . | ~["\\\r\n] )* '"' | '\'' ( '\\' . | ~['\\\r\n] )* '\'' ;
// '#id' opens a connection property, never a regex
REGEX   : '#' {!(_input.LA(1) == 'i' && _input.LA(2) == 'd' && (_input.LA(3) == ':' || _input.LA(3) == ' '))}?
          ( '\\' . | ~[#\\\r\n] )* '#'
        | '~' ( '\\' . | ~[~\\\r\n] )* '~' ;
NUMBER  : [0-9]+ ;
FIELD   : [a-zA-Z] [a-zA-Z0-9]* '_' [a-zA-Z0-9_] ( [a-zA-Z0-9_] | '-' [a-zA-Z0-9_] )* ;
ID      : [a-zA-Z] ( [a-zA-Z0-9] | '-' [a-zA-Z0-9] )* ;
WS      : [ \t\r\n]+ -> skip ;
